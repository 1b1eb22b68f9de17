#!/usr/bin/env python3
"""Writes the string resources that CharCodec reads into src/main/resources.

/hdr         one byte: the number of languages.
/lang{l}_{c} strings chunk c of language l: big-endian u16 count, then count
             Java modified-UTF strings (DataOutputStream.writeUTF); string i is
             text id i. Id 0 of chunk 1 is the language's own name.
Ids missing from a table up to its highest id are written as "".
Texts must be Latin-1.
"""
import os
import struct

# One dict id -> text per language, for chunk 1. Edit this table only.
TEXTS = [
    {
        0: "English",
        # 3..247: front-end, game view and boxer texts (FrontEndScreen, GameView, BoxerGame).
        # Front end of game B (FrontEndScreen).
        4: "Press any key",
        5: "Play", 8: "Bonus", 9: "Options", 10: "Help", 11: "About", 12: "More games", 13: "Exit",
        14: "Quick fight", 15: "Career", 16: "Training", 17: "Survival",
        18: "Survival: how long can you last?",
        20: "Choose a belt",
        21: "Bronze", 22: "Silver", 23: "Gold", 24: "Platinum", 25: "Diamond",
        26: "Romeo", 27: "Spin", 28: "Kiriko", 29: "Voodoo", 30: "Steve", 31: "Socks", 32: "Sparrow",
        33: "Molotov", 34: "Pummel",
        35: "The charmer", 36: "The dancer", 37: "The ninja", 38: "The mystic", 39: "The brawler",
        40: "The joker", 41: "The pirate", 42: "The soldier", 43: "The champion",
        44: "Romeo fights with style and never lets a punch spoil his hair.",
        45: "Spin never stops moving. Catch him if you can.",
        46: "Kiriko strikes fast and vanishes before you can hit back.",
        47: "Voodoo has a curse for every opponent and a hook for every curse.",
        48: "Steve learned to box in the street and still fights like it.",
        49: "Socks laughs at every punch he takes. Then he hits back.",
        50: "Sparrow sails from port to port looking for a fair fight.",
        51: "Molotov trained in the army and hits like a tank.",
        52: "Pummel holds every belt there is. Take them from him.",
        53: "Trophies", 54: "Progress", 55: "Broken faces", 56: "Volume",
        57: "Music", 58: "Vibration", 59: "Language",
        60: "About this game", 61: "Boxing", 62: "A boxing game for mobile phones.\n", 63: "Thank you for playing!",
        64: "Tips", 65: "How to play", 66: "Legal",
        67: ("All rights reserved. This game and its software, graphics, music, sounds and texts are protected by "
             "copyright law and international treaties. You may play this game on one device for your own private "
             "use. You may not copy, sell, rent, lend, broadcast, modify, translate or decompile it, or make it "
             "available to others in any way, in whole or in part. Playing this game may use data on your network; "
             "your operator's charges apply. The game is provided as it is, without any warranty of any kind, "
             "express or implied. In no event shall the authors be liable for any damages arising from the use of "
             "this game, to the extent the law allows. Some laws do not allow the exclusion of implied warranties, "
             "so the above may not apply to you. All names of boxers, places and events in this game are "
             "fictitious; any likeness to real persons is coincidental. Take a break of at least ten minutes every "
             "hour. If you feel dizzy or your eyes or hands hurt, stop playing at once. A very small number of "
             "people may have seizures when exposed to flashing lights; if you or a relative have ever had one, "
             "ask a doctor before playing."),
        69: "Block often: a blocked punch costs your opponent stamina.\n",
        70: "Watch the breaker bar. When it is full, a breaker ends the round.",
        72: "Up and down throw high and low punches.\n",
        73: "Left blocks, and parries a punch on its way. Right walks in.\n",
        74: ("Fire jabs. Hold fire with pressure to power up, then press fire for a breaker. * throws your special. "
             "Knock your opponent down to win the round.\n"),
        75: "Win two rounds to win the fight.",
        77: "Legal notice\n",
        78: "All rights reserved. Used under licence.",
        80: "Exit the game?", 81: "Enable music?",
        82: "OK", 83: "Back", 84: "Next", 85: "Select", 86: "Yes", 87: "No",
        90: "Next", 91: "Choose", 92: "Broken faces", 95: "Champion!",
        101: "Stats",
        102: "Jabs", 103: "Crosses", 104: "Uppercuts", 105: "Body shots", 106: "Hooks", 107: "Blocks",
        108: "Counters", 109: "Breakers",
        110: "Trophy won!", 111: "You win!", 112: "You lose!", 113: "Rounds:",
        114: "You are the", 115: "champion!",
        116: "New boxer!", 117: "You can now play",
        118: "New belt!", 119: "You can now fight for the ", 120: "Last stop: the ", 121: "belt!",
        122: "Progress", 123: "Overall:", 124: "Boxers:", 125: "Trophies:", 126: "Skill:",
        140: "View", 141: "Credits",
        142: "Design", 143: "Programming", 144: "Art", 145: "Animation", 146: "Sound", 147: "Testing",
        148: "Production", 149: "Thanks",
        150: "Profile", 151: "Trophies", 152: "VS", 153: "Next opponent",
        166: "Pause", 167: "Menu", 168: "Retry", 169: "Quit",
        208: "CONTROLS", 209: "Left: block  Right: walk in", 210: "Up:\nhigh punch", 211: "Down:\nlow punch",
        212: "Fire: jab  *: special", 213: "Knock him down to win the round", 214: "BREAKER",
        216: "Fill the bar, then press 5 for a breaker",
        219: "Trophy:", 220: "Nice work!", 221: "What a face!", 222: "No trophy this time.",
        223: "One fight against any boxer", 224: "Win every belt", 225: "Practise without a clock",
        226: "Last as long as you can",
        227: "Trophies you have won", 228: "Faces you have broken", 229: "How far you have come",
        230: "Well done!", 231: "You beat them all!", 232: "Trophy!",
        234: "Continue with", 235: "at the", 236: "belt, fight", 237: "?",
        238: "Continue your", 239: "game?", 240: "Start", 241: "and leave your", 242: "game?",
        245: "Reset progress", 247: "Reset all progress?",
        # 248..258: the fight (FightScreen).
        248: "Round", 249: "Fight!", 250: "Time", 251: "K.O.", 252: "Breaker!", 253: "Paused",
        254: "Leave the fight?", 255: "You win", 256: "You lose", 257: "Retries left:", 258: "Press 5!",
    },
]

# Second language: the English table with its own name and its menu labels translated.
TEXTS.append(dict(TEXTS[0]))
TEXTS[1].update({
    0: "Deutsch", 4: "Beliebige Taste", 5: "Spielen", 9: "Optionen", 10: "Hilfe", 11: "Info",
    12: "Mehr Spiele", 13: "Ende", 14: "Schneller Kampf", 15: "Karriere", 16: "Training", 17: "\u00dcberleben",
    20: "G\u00fcrtel w\u00e4hlen", 53: "Troph\u00e4en", 54: "Fortschritt", 56: "Lautst\u00e4rke", 57: "Musik",
    58: "Vibration", 59: "Sprache", 64: "Tipps", 65: "Spielanleitung", 66: "Rechtliches",
    80: "Spiel beenden?", 81: "Musik einschalten?", 82: "OK", 83: "Zur\u00fcck", 84: "Weiter",
    85: "W\u00e4hlen", 86: "Ja", 87: "Nein", 90: "Weiter", 91: "W\u00e4hlen", 150: "Profil",
    151: "Troph\u00e4en", 153: "N\u00e4chster Gegner", 166: "Pause", 167: "Men\u00fc", 168: "Nochmal",
    169: "Aufgeben", 245: "Fortschritt l\u00f6schen", 247: "Allen Fortschritt l\u00f6schen?",
    248: "Runde", 249: "K\u00e4mpft!", 250: "Zeit", 253: "Pause", 255: "Gewonnen", 256: "Verloren",
})

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def modified_utf(text):
    out = bytearray()
    for ch in text:
        c = ord(ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return struct.pack(">H", len(out)) + bytes(out)


def chunk(table):
    count = max(table) + 1
    data = struct.pack(">H", count)
    for i in range(count):
        text = table.get(i, "")
        text.encode("latin-1")  # one-byte strings only
        data += modified_utf(text)
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, "hdr"), "wb") as f:
        f.write(bytes((len(TEXTS),)))
    for lang, table in enumerate(TEXTS):
        with open(os.path.join(OUT, "lang%d_1" % lang), "wb") as f:
            f.write(chunk(table))


if __name__ == "__main__":
    main()
