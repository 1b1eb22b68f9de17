#!/usr/bin/env python3
"""Writes game A's resources into src/main/resources (stdlib only).

Tile records /1110, tile groups /1111, their images /1000.. (blank placeholder PNGs), texts
/1112-/1116 (de, en, es, fr, it), fonts /1118-/1122 with their sheets, /roundbell.mid, /punch.mid.
To add something, edit the tables only: IMAGES (slot -> size, colour), TILES (name -> slot and
rectangle), GROUPS (group id -> frames of (frame time ms, [(tile, dx, dy), ...])) or TEXTS /
TRANSLATIONS (text id -> string), then run `python3 tools/gen_gamea_resources.py`.
"""
import os
import struct

from gen_title_resources import png

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
W, H = 240, 432

# image slot -> (width, height, 0xRRGGBB); written as /<1000 + slot>
IMAGES = {
    0: (W, H, 0x203040),      # background
    1: (120, 60, 0xC02020),   # splash logo
    2: (W, H, 0x101010),      # splash
    3: (163, 144, 0x406080), 4: (163, 144, 0x608040), 5: (163, 144, 0x806040),
    6: (163, 144, 0x604080), 7: (163, 144, 0x808080),  # arena previews
    8: (W, 36, 0x305070),     # career menu header
    9: (W, 20, 0x305070),     # stats header
    10: (200, 80, 0xC03030),  # title logo
    11: (160, 20, 0xE0E0E0),  # title prompt
    12: (W, 40, 0x305070),    # language menu footer
    13: (40, 30, 0xE0C020),   # VS
    14: (10, 12, 0xE0E0E0),   # selection arrows
    15: (8, 16, 0x7CA5A8),    # highlight bar cap
    16: (8, 6, 0xE0E0E0),     # scroll arrows
    # UI sheet: soft-key bar, dialog header pieces and touch buttons share the image that the
    # soft-key bar keeps loaded (nothing loads 122 or 157-159 on their own)
    18: (W, 40, 0x202020),
    29: (95, 145, 0xC08060),  # career portrait: body (recoloured)
    30: (20, 16, 0xC02020),   # career portrait: gloves (recoloured)
    31: (50, 30, 0x2040C0),   # career portrait: shorts
    60: (60, 120, 0xC08060),  # fighter body
    61: (20, 14, 0xC02020),   # fighter glove
    62: (120, 40, 0xC08060),  # fighter lying on the floor
    70: (W, H, 0x402830), 71: (W, H, 0x283040), 72: (W, H, 0x304028), 73: (W, H, 0x403828),
    74: (W, H, 0x303030),     # ring crowds of arenas 0..4
    75: (W, 110, 0xC8C0A8),   # ring canvas
    76: (W, 2, 0xF0F0F0),     # ring rope
}
for i in range(10):            # portraits of boxers 0..9
    IMAGES[32 + i] = (95, 130, 0x806040 + 0x0A0C08 * i)
for i in range(5):             # generic portraits (boxers 10..19)
    IMAGES[42 + i] = (95, 130, 0x605850 + 0x101010 * i)

# tile name -> (image slot, srcX, srcY, width, height)
TILES = {'bg': (0, 0, 0, W, H), 'logo': (1, 0, 0, 120, 60), 'splash': (2, 0, 0, W, H),
         'hdr': (8, 0, 0, W, 36), 'statshdr': (9, 0, 0, W, 20), 'title': (10, 0, 0, 200, 80),
         'prompt': (11, 0, 0, 160, 20), 'footer': (12, 0, 0, W, 40), 'vs': (13, 0, 0, 40, 30),
         'arrow': (14, 0, 0, 10, 12), 'cap': (15, 0, 0, 8, 16), 'scroll': (16, 0, 0, 8, 6),
         'dlg': (18, 0, 20, 12, 12), 'bar': (18, 0, 0, W, 20), 'barseg': (18, 0, 0, 8, 16),
         'touch': (18, 20, 20, 20, 20), 'pbody': (29, 0, 0, 95, 145), 'pglove': (30, 0, 0, 20, 16),
         'pshorts': (31, 0, 0, 50, 30), 'body': (60, 0, 0, 60, 120), 'glove': (61, 0, 0, 20, 14),
         'lying': (62, 0, 0, 120, 40)}
for i in range(5):
    TILES['arena%d' % i] = (3 + i, 0, 0, 163, 144)
for i in range(15):
    TILES['portrait%d' % i] = (32 + i, 0, 0, 95, 130)
for i in range(5):
    TILES['crowd%d' % i] = (70 + i, 0, 0, W, H)
TILES.update({'canvas': (75, 0, 0, W, 110), 'rope': (76, 0, 0, W, 2)})


def still(*tiles):
    return [(1000, list(tiles))]


def loop(n, ms, *tiles):
    return [(ms, list(tiles)) for _ in range(n)]


GROUPS = {
    18: still(('bg', 0, 0)),
    22: still(('pbody', 0, 0), ('pglove', 10, 70), ('pglove', 65, 70), ('pshorts', 22, 100)),
    51: still(('hdr', 0, 0)),
    52: still(('footer', 0, -40)),
    76: still(('logo', -60, -30)),
    78: still(('statshdr', 0, 0)),
    80: still(('title', 20, 100)),
    89: loop(2, 300, ('arrow', 0, 0)),
    90: loop(2, 100, ('arrow', -2, 0)),
    91: loop(2, 300, ('arrow', 0, 0)),
    92: loop(2, 100, ('arrow', 2, 0)),
    93: loop(2, 300, ('arrow', 0, 0)),
    101: still(('cap', 0, 0)),
    111: loop(2, 100, ('scroll', -4, -1)),
    112: loop(2, 300, ('scroll', -4, -3)),
    113: loop(2, 100, ('scroll', -4, -5)),
    114: loop(2, 300, ('scroll', -4, -3)),
    121: still(('dlg', 0, 0)),
    122: still(('dlg', 0, 0)),
    123: still(('dlg', 0, 0)),
    132: still(('barseg', 0, -16)),
    133: still(('barseg', 0, -16)),
    134: still(('barseg', -8, -16)),
    135: still(('bar', 0, 0)),
    137: still(('prompt', 40, 300)),
    157: still(('touch', -10, -10)),
    158: still(('touch', -10, -10)),
    159: still(('touch', -10, -10)),
    160: still(('splash', 0, 0)),
    166: still(('vs', -20, -15)),
}
for i in range(5):
    GROUPS[8 + i] = still(('arena%d' % i, 0, 0))       # arena previews
    GROUPS[23 + i] = still(('portrait%d' % (10 + i), 0, 0))  # generic portraits
for i in range(10):
    GROUPS[31 + 2 * i] = still(('portrait%d' % i, 0, 0))      # portraits of boxers 0..9
for i in range(5):                       # rings of arenas 0..4 (RaceScreen)
    GROUPS[3 + i] = still(('crowd%d' % i, 0, 0), ('canvas', 0, 250), ('rope', 0, 190), ('rope', 0, 215),
                          ('rope', 0, 240))

# Fighter animations (Car.setAction): feet at the drawing point, facing right; mirrored for the
# opponent. Frame time = layer id. Strike groups hold the strikeItems frame windows.
BODY = ('body', -30, -120)


def fighter(frames, ms, reach=None, guard=False):
    out = []
    for f in range(frames):
        glove = ('glove', 10, -110) if guard else ('glove', 20, -95)
        if reach is not None and reach[0] <= f <= reach[1]:
            glove = ('glove', 30, -95)
        out.append((ms, [BODY, glove]))
    return out


# strike item -> (group, contact frames, frame count), from PaletteImageLoader.strikeItems
STRIKES = [(105, 1, 2, 4), (103, 1, 2, 4), (106, 1, 2, 4), (104, 1, 2, 4), (66, 1, 2, 4),
           (64, 1, 2, 4), (67, 1, 2, 4), (65, 1, 2, 4), (110, 2, 3, 5), (88, 2, 3, 5),
           (86, 2, 3, 5), (164, 2, 3, 5), (75, 4, 5, 8), (74, 4, 5, 8)]
for g, a, b, n in STRIKES:
    GROUPS[g] = fighter(n, 60, (a, b), g in (103, 104, 64, 65, 88, 164, 74))
for g in (1, 99, 118, 125):              # guarded stances
    GROUPS[g] = fighter(2 if g in (1, 99, 125) else 4, 120 if g in (1, 99, 125) else 80, guard=True)
for g in (2, 100, 120, 126):             # open stances
    GROUPS[g] = fighter(2 if g in (2, 100, 126) else 4, 120 if g in (2, 100, 126) else 80)
for g in (117, 119):                     # guard switch, counter window frames 1..4 / 1..3
    GROUPS[g] = fighter(6, 60, guard=(g == 117))
for g in (53, 56):                       # clinch break, slides back from frame 9
    GROUPS[g] = fighter(12, 60)
for g in (54, 55, 57, 58, 59, 60, 61, 62, 63, 81, 115, 116, 140, 165):
    GROUPS[g] = fighter(4, 80)
# blocks and hit reactions end before the contact frames of the next chained punch, so a held
# guard blocks it and a guard changed meanwhile is in place
for g in (72, 73):                       # blocks
    GROUPS[g] = fighter(4, 40, guard=(g == 72))
for g in (68, 69, 138, 139):             # hit reactions
    GROUPS[g] = fighter(3, 40)
for g in (107, 108):                     # knock-down
    GROUPS[g] = [(100, [('body', -30 - 10 * f, -120 + 25 * f)]) for f in range(4)]
GROUPS[163] = [(200, [('lying', -60, -40)]) for _ in range(2)]  # the fall's end
GROUPS[162] = [(200, [('lying', -60, -40)]) for _ in range(2)]  # lying during the count

LANGS = ['de', 'en', 'es', 'fr', 'it']   # /1112 .. /1116

TEXTS = {
    0: 'Deutsch', 1: 'English', 2: 'Espa\u00f1ol', 3: 'Fran\u00e7ais', 4: 'Italiano',
    5: 'Language', 6: 'Boxing|A game of punches, guards and comebacks.|Fight a quick bout or build a career to the title.',
    7: 'Quick fight', 8: 'Career', 9: 'Options', 10: 'Help', 11: 'About', 12: 'Exit', 13: 'Resume',
    14: 'Sound: ', 15: 'Vibration: ', 19: 'On', 20: 'Off', 21: 'New boxer',
    22: 'Strength', 23: 'Stamina', 24: 'Health', 25: 'Recovery', 26: 'Speed',
    32: 'Loading', 33: 'Quit the game?', 34: 'Leave your career? It is saved.',
    35: 'Are you sure?', 37: 'Leave the game to see more games?', 38: 'Slugger',
    39: 'Points', 40: 'left', 41: 'Create this boxer?', 42: 'Rank', 43: 'Title',
    44: 'Rankings', 45: ' of ', 46: 'Arena: ', 47: 'Rounds: ', 48: 'Purse: $',
    51: 'Hit', 52: 'Thrown', 53: 'Rate', 54: '%', 55: '$', 56: 'Money: $', 61: 'Won ', 62: 'Lost ',
    66: 'Jab', 67: 'Straight', 68: 'Hook', 69: 'Uppercut', 70: 'Body', 71: 'Special',
    72: 'Exit', 73: 'Done', 74: 'Select', 75: 'Back', 76: 'Yes', 77: 'No', 78: 'Menu',
    79: 'Pause', 80: 'Start', 81: 'Skip', 82: 'OK', 83: 'Auto',
    84: 'KO wins', 85: 'Decisions', 86: 'Earnings',
    108: 'New here? The tutorial teaches the punches step by step. Start it now?',
    110: 'Fight', 111: 'Statistics', 112: 'Restart', 113: 'Continue', 114: 'Opponent',
    115: 'Upgrade', 116: 'Start a new career? Your boxer is lost.', 119: 'Your boxer', 120: 'Main menu',
    121: 'Career', 122: 'Boxer stats', 123: 'Your boxer', 124: 'Opponent', 125: 'Arena',
    140: 'Gym', 141: 'Club', 142: 'Hall', 143: 'Arena', 144: 'Stadium',
    145: 'Tonight', 146: 'Amateur', 147: 'Pro', 148: 'World',
    149: 'Amateur ranks', 150: 'Pro ranks', 151: 'World ranks', 152: 'More games',
    153: 'More games online',
    # help texts: the panel draws no line on its top edge, so each starts with an empty line; Tips
    # (157) does not scroll, so it fits one page
    154: '|MENUS|Arrows or 2, 4, 6 and 8 move the cursor.|Fire or 5 confirms.|The soft keys do what their labels say.||IN THE RING|5 or fire: jab, press again for combos.|1 and 3: hooks.|7 and 9: uppercuts.|#: special punch.|4: step back.|6: step in.|2: raise the guard.|8: lower the guard.|0: clinch, and again to shove.|*: taunt.||KNOCKED DOWN|Press fire quickly to get up before the count of ten.||PAUSE|Menu opens the main menu during a fight.',
    155: '|QUICK FIGHT|Choose your boxer with left and right, then fire.|Choose the opponent the same way.|Then choose the arena.||Each boxer shows five values:|Strength, stamina, health, recovery and speed.||The fight lasts six rounds.|Knock your opponent down three times, or keep him down for ten, to win early.|Otherwise the judges score every round: the boxer who took less damage wins it, and every knock-down costs a point.||After the fight you choose again.',
    156: '|CAREER|Create your boxer: share 135 points over his five values, at most 30 each.|Auto shares them evenly.||The career menu offers:|Opponent: one of the boxers ranked just above you, with his rank, arena, rounds and purse.|Fight: meet the chosen opponent.|Upgrade: ten more points after each fight.|Statistics: your punches, wins and money.|Boxer stats: your five values.|Restart: a new boxer.|Rankings: the table of your division.||Beat the boxers above you to climb.|Beat the top boxer to move up a division.|Amateur fights last four rounds, the others ten.',
    157: '|TIPS|A raised guard stops straight punches, a low guard the others.|Switch guard as a punch comes in to counter it.|Specials cannot be blocked or countered and cost stamina; three end a bout.|Tired boxers hit softer.|Top bars: red is energy, blue is health.|Step back to breathe, clinch when hurt.|Upgrade speed and recovery early in your career.',
    159: 'Start now?', 160: 'Controls', 161: 'Quick fight', 162: 'Career', 163: 'Tips', 164: 'Tutorial',
}

TEXTS.update({  # the fight (RaceScreen): round, result, count, tutorial steps 0..15 and free sparring
    16: 'Round', 17: 'Fight!', 18: 'Knock-out', 27: 'Technical knock-out', 28: 'Decision',
    29: 'You win!', 30: 'You lose', 31: 'Draw', 36: 'Press 5 to get up!',
    87: 'Tutorial: the coach shows you each move. Follow the lessons.',
    88: 'Raise your guard with 2, then jab with 5.', 89: 'Drop your guard with 8, then jab with 5.',
    90: 'Guard up (2): press 5 four times for a combination.',
    91: 'Guard down (8): press 5 four times for a combination.',
    92: 'Throw a power punch with 3.', 93: 'Throw a power punch with 9.',
    94: 'Throw a power punch with 1.', 95: 'Throw a power punch with 7.',
    96: 'Block his jabs with your guard up (2).', 97: 'Block his jabs with your guard down (8).',
    98: 'Counter: guard up, then press 2 again just as his punch comes.',
    99: 'Counter: guard down, then press 8 again just as his punch comes.',
    100: 'Hold him in a clinch with 0.', 101: 'Land a special punch with #.', 102: 'Taunt him with *.',
    103: 'Free sparring. Menu leaves the tutorial.',
})

TRANSLATIONS = {
    'de': {5: 'Sprache', 7: 'Schnellkampf', 8: 'Karriere', 9: 'Optionen', 10: 'Hilfe', 11: '\u00dcber',
           12: 'Ende', 13: 'Weiter', 14: 'Ton: ', 15: 'Vibration: ', 19: 'An', 20: 'Aus', 32: 'Laden',
           33: 'Spiel beenden?', 35: 'Sicher?', 72: 'Ende', 73: 'Fertig', 74: 'W\u00e4hlen', 75: 'Zur\u00fcck',
           76: 'Ja', 77: 'Nein', 78: 'Men\u00fc', 80: 'Start', 82: 'OK', 83: 'Auto', 110: 'K\u00e4mpfen',
           111: 'Statistik', 112: 'Neustart', 114: 'Gegner', 115: 'Verbessern', 120: 'Hauptmen\u00fc', 121: 'Karriere',
           153: 'Mehr Spiele online', 159: 'Jetzt starten?', 160: 'Steuerung', 163: 'Tipps'},
    'es': {5: 'Idioma', 7: 'Combate r\u00e1pido', 8: 'Carrera', 9: 'Opciones', 10: 'Ayuda', 11: 'Acerca de',
           12: 'Salir', 13: 'Seguir', 14: 'Sonido: ', 15: 'Vibraci\u00f3n: ', 19: 'S\u00ed', 20: 'No', 32: 'Cargando',
           33: '\u00bfSalir del juego?', 35: '\u00bfSeguro?', 42: 'Puesto', 48: 'Bolsa: $', 56: 'Dinero: $',
           72: 'Salir', 73: 'Hecho', 74: 'Elegir', 75: 'Atr\u00e1s', 76: 'S\u00ed', 77: 'No', 78: 'Men\u00fa',
           80: 'Empezar', 82: 'OK', 83: 'Auto', 110: 'Luchar', 111: 'Estad\u00edsticas', 112: 'Reiniciar',
           114: 'Rival', 115: 'Mejorar', 120: 'Men\u00fa', 121: 'Carrera', 153: 'M\u00e1s juegos online',
           159: '\u00bfEmpezar ya?', 160: 'Controles', 163: 'Consejos'},
    'fr': {5: 'Langue', 7: 'Combat rapide', 8: 'Carri\u00e8re', 9: 'Options', 10: 'Aide', 11: '\u00c0 propos',
           12: 'Quitter', 13: 'Reprendre', 14: 'Son : ', 15: 'Vibreur : ', 19: 'Oui', 20: 'Non', 32: 'Chargement',
           33: 'Quitter le jeu ?', 35: 'S\u00fbr ?', 72: 'Quitter', 73: 'Fini', 74: 'Choisir', 75: 'Retour',
           76: 'Oui', 77: 'Non', 78: 'Menu', 80: 'Jouer', 82: 'OK', 83: 'Auto', 110: 'Combattre',
           111: 'Statistiques', 112: 'Recommencer', 114: 'Adversaire', 115: 'Am\u00e9liorer', 120: 'Menu', 121: 'Carri\u00e8re',
           153: 'Plus de jeux en ligne', 159: 'Commencer ?', 160: 'Commandes', 163: 'Conseils'},
    'it': {5: 'Lingua', 7: 'Incontro rapido', 8: 'Carriera', 9: 'Opzioni', 10: 'Aiuto', 11: 'Info',
           12: 'Esci', 13: 'Riprendi', 14: 'Audio: ', 15: 'Vibrazione: ', 19: 'S\u00ec', 20: 'No', 32: 'Caricamento',
           33: 'Uscire dal gioco?', 35: 'Sicuro?', 72: 'Esci', 73: 'Fatto', 74: 'Scegli', 75: 'Indietro',
           76: 'S\u00ec', 77: 'No', 78: 'Menu', 80: 'Inizia', 82: 'OK', 83: 'Auto', 110: 'Combatti',
           111: 'Statistiche', 112: 'Ricomincia', 114: 'Avversario', 115: 'Migliora', 120: 'Menu', 121: 'Carriera',
           153: 'Altri giochi online', 159: 'Iniziare?', 160: 'Comandi', 163: 'Consigli'},
}

# font descriptor id -> (sheet image id, glyph colour); grid mode 0, chars 32..255, 16 columns
FONTS = {1118: (1201, 0xFFFFFF), 1119: (1202, 0xFFFFFF), 1120: (1203, 0xFFFFFF),
         1121: (1204, 0x000000), 1122: (1205, 0x000000)}
CELL_W, CELL_H, FIRST, COUNT, COLS = 7, 10, 32, 224, 16


def solid(width, height, rgb):
    return png(width, height, lambda x, y: (rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255))


def font_sheet(rgb):
    # each glyph a solid block with a one-pixel gap right and below; the space is empty
    def pixel(x, y):
        idx = (y // CELL_H) * COLS + x // CELL_W
        inside = x % CELL_W < CELL_W - 1 and y % CELL_H < CELL_H - 1 and idx != 0
        return (rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255) if inside else (0, 0, 0, 0)
    return png(CELL_W * COLS, CELL_H * COUNT // COLS, pixel)


def midi(note):
    track = bytes([0x00, 0x90, note, 0x64, 0x60, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def texts(lang):
    table = dict(TEXTS)
    table.update(TRANSLATIONS.get(lang, {}))
    count = max(table) + 1
    chars, index = b'', b''
    for i in range(count):
        s = table.get(i, '').encode('latin-1')
        index += struct.pack('<HH', len(chars), len(s))
        chars += s
    return b'\0\0' + struct.pack('<HH', count, len(chars)) + index + chars


def main():
    names = sorted(TILES)
    ref = {n: i for i, n in enumerate(names)}
    assert len(names) <= 297
    records = b''.join(struct.pack('<5h', *TILES[n]) for n in names)
    groups = b''
    for g in range(167):
        frames = GROUPS.get(g, [])
        groups += struct.pack('<H', len(frames))
        for ms, tiles in frames:
            groups += struct.pack('<HH', ms, len(tiles))
            for name, dx, dy in tiles:
                groups += struct.pack('<Hhh', ref[name], dx, dy)
    assert len(groups) <= 18432
    files = {'1110': records, '1111': groups, 'roundbell.mid': midi(72), 'punch.mid': midi(40)}
    for slot, (w, h, rgb) in IMAGES.items():
        files[str(1000 + slot)] = solid(w, h, rgb)
    for i, lang in enumerate(LANGS):
        files[str(1112 + i)] = texts(lang)
    for fid, (image, rgb) in FONTS.items():
        files[str(fid)] = struct.pack('<HHHBHHH', image, 0, CELL_H, FIRST, COUNT, CELL_W, COLS)
        files[str(image)] = font_sheet(rgb)
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
