#!/usr/bin/env python3
"""Writes the fight's resources for game B into src/main/resources (stdlib only).

/boxer_stats.bin, /boxer_moves.bin  tables read by BoxerGame.loadStringTable: short C, short R,
    C x {UTF name, byte type 2}, then column by column R signed bytes.
/<boxer>.bin, /<boxer>-fx.bin, /fight.bin, /intro.bin  animations read by DataLoader.loadBinary:
    UTF sheet, UTF layout, byte clips, per clip {UTF name, short n, n bytes part count,
    n shorts offset into the part words, n bytes frame flags, byte fps, byte mode (1 = loop)},
    short M, M ints part words (bits 28-31 layer, 20-27 brush frame (255 none), 10-19 x, 0-9 y).
/boxer.lay, /fx.lay  the part layouts read by DataLoader.loadText.
/<sheet>.is.idx + /<sheet>_NN.png  ImageBank sheets with a `brush` sprite (and `glow` in fight).
/shadow.png  the floor shadow.
Clip i of a boxer is Fighter state i (Fighter.stateNames). Art is solid-colour placeholders.
"""
import os
import struct

from gen_title_resources import png

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

BOXERS = ["romeo", "spin", "kiriko", "voodoo", "steve", "socks", "sparrow", "molotov", "pummel"]
COLORS = [16721703, 2271279, 16711868, 14463001, 3424616, 7763574, 2960685, 14248704, 5514276]
FX_BOXERS = ["voodoo", "steve", "socks", "molotov", "pummel"]


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def utf(text):
    raw = text.encode("ascii")
    return struct.pack(">H", len(raw)) + raw


def solid(width, height, rgb):
    return png(width, height, lambda x, y: (rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255))


def table(columns, rows):
    """columns: names; rows: lists of signed bytes, one value per column."""
    data = struct.pack(">hh", len(columns), len(rows))
    for name in columns:
        data += utf(name) + b"\x02"
    for c in range(len(columns)):
        data += struct.pack(">%db" % len(rows), *[r[c] for r in rows])
    return data


def sheet(name, sprites, images):
    """sprites: [(sprite name, [(png number, x, y, w, h)])]; images: [(w, h, rgb)] as name_NN.png."""
    total = sum(len(frames) for _, frames in sprites)
    data = struct.pack(">hbhh", 0, 0, len(images), total)
    for sprite, frames in sprites:
        data += struct.pack(">h", len(frames)) + utf(sprite)
        for number, x, y, w, h in frames:
            data += struct.pack(">bhhhh", number << 4, x, y, w, h)
    write(name + ".is.idx", data)
    for i, (w, h, rgb) in enumerate(images):
        write("%s_%02d.png" % (name, i), solid(w, h, rgb))


def word(layer, brush, x, y):
    return (layer << 28 | brush << 20 | (x & 1023) << 10 | (y & 1023)) & 0xFFFFFFFF


def animation(name, sheet_name, layout, clips):
    """clips: [(name, fps, loop, [(flags, [part words])])]. Equal frames share their words."""
    words = []
    data = utf(sheet_name) + utf(layout) + struct.pack(">b", len(clips))
    for clip, fps, loop, frames in clips:
        offsets = []
        for _, parts in frames:
            for at in range(len(words) - len(parts) + 1):
                if words[at:at + len(parts)] == parts:
                    break
            else:
                at = len(words)
                words += parts
            offsets.append(at)
        data += utf(clip) + struct.pack(">h", len(frames))
        data += bytes(len(parts) for _, parts in frames)
        data += b"".join(struct.pack(">h", o) for o in offsets)
        data += bytes(flags for flags, _ in frames)
        data += struct.pack(">bb", fps, 1 if loop else 0)
    data += struct.pack(">h", len(words)) + b"".join(struct.pack(">I", w) for w in words)
    write(name + ".bin", data)


# Boxer parts. Slot 0 body, 3 head, 6 LeftFist, 9 RightFist, 12/15 feet: Fighter's hurt box is
# slots 0, 2, 3, 10, 13 and its attack boxes slots 3, 6, 9, 12, 15. Brush frames: 0 body, 1 head,
# 2 glove, 3 leg. The body stays at x 0 so startMove's re-anchoring never shifts a fighter, and head
# and feet stay within the body's width, so only the gloves can reach the opponent.
LAYOUT = ["Body", "Slot1", "Slot2", "Head", "Slot4", "Slot5", "LeftFist", "Slot7", "Slot8",
          "RightFist", "Slot10", "Slot11", "LeftFoot", "Slot13", "Slot14", "RightFoot"]


def pose(lead=(22, -100), rear=(14, -88), head=(2, -113), body_y=-75, feet=(-8, 8)):
    parts = [word(0, 255, 0, 0)] * 16
    parts[0] = word(1, 0, 0, body_y)
    parts[3] = word(2, 1, head[0], head[1])
    parts[6] = word(3, 2, lead[0], lead[1])
    parts[9] = word(3, 2, rear[0], rear[1])
    parts[12] = word(0, 3, feet[0], -25)
    parts[15] = word(0, 3, feet[1], -25)
    return parts


GUARD = pose()
BOB = pose(lead=(22, -98), rear=(14, -86), head=(2, -111), body_y=-73)
STEP = pose(feet=(-12, 12))
BACK = pose(head=(-6, -111), lead=(12, -96), rear=(4, -86))
LOW = pose(body_y=-65, head=(4, -103), lead=(20, -85), rear=(12, -75))
DOWN = pose(body_y=-30, head=(-6, -40), lead=(10, -20), rear=(-10, -20))
UP = pose(lead=(12, -130), rear=(-6, -130))


def attack(strike, flags=1, fps=10, frames=4):
    """Wind-up, strike (flags), hold, recover."""
    wind = pose(lead=(16, -98), rear=(10, -88))
    reach = {"jab": pose(lead=(58, -105)), "cross": pose(rear=(60, -100), lead=(14, -96)),
             "body": pose(lead=(52, -75), body_y=-70), "upper": pose(rear=(40, -125)),
             "both": pose(lead=(56, -104), rear=(54, -84)), "throw": pose(lead=(40, -95), rear=(40, -80))}[strike]
    seq = [(0, wind), (flags, reach), (0, reach), (0, GUARD)]
    return fps, False, seq[:frames]


def react(p, fps=8, frames=3):
    return fps, False, [(0, p), (2, p), (0, GUARD)][:frames]


def boxer_clips(name):
    fx = name in FX_BOXERS
    c = {
        0: (3, True, [(0, GUARD), (0, BOB)]),
        1: (6, True, [(0, STEP), (0, GUARD)]),
        2: (6, True, [(0, STEP), (0, GUARD)]),
        3: attack("jab", fps=12), 31: attack("jab", fps=12), 32: attack("jab", fps=12),
        4: attack("body"), 5: attack("body", fps=12), 6: attack("cross"), 19: attack("upper", fps=8),
        7: (4, True, [(0, pose(lead=(16, -112), rear=(12, -104)))]),
        8: (4, True, [(0, pose(lead=(16, -80), rear=(12, -72)))]),
        9: (10, False, [(0, pose(lead=(30, -112))), (0, pose(lead=(34, -108))), (0, GUARD)]),
        10: react(BACK),
        11: react(BACK), 12: react(BACK), 13: react(BACK, fps=6), 14: react(LOW),
        15: (6, False, [(0, BACK), (0, LOW), (0, DOWN), (0, DOWN)]),
        16: (6, False, [(0, DOWN), (0, LOW), (0, GUARD)]),
        17: (6, False, [(0, BACK), (0, BOB), (0, BACK), (0, BOB)]),
        18: (6, False, [(0, BACK), (0, LOW), (0, DOWN), (0, DOWN)]),
        20: attack("body", fps=8), 21: attack("upper", fps=8), 22: attack("jab", fps=8),
        23: attack("cross", fps=8), 24: attack("both", fps=8), 25: attack("jab", fps=8),
        26: attack("upper", fps=6),
        27: attack("throw", fps=8), 28: react(DOWN, fps=6, frames=3), 29: react(GUARD),
        30: (6, False, [(0, UP), (0, GUARD), (0, UP), (0, GUARD)]),
        33: (8, False, [(0, STEP), (0, GUARD), (0, STEP)]),
        34: attack("both", flags=4 if fx else 1, fps=8),
        35: attack("both", flags=8 if fx else 1, fps=8),
        36: react(LOW), 37: react(BACK), 38: react(BACK), 39: react(BACK), 40: react(LOW),
        41: react(BACK), 42: (8, False, [(0, STEP), (0, GUARD), (0, STEP)]),
        43: (8, False, [(0, STEP), (0, GUARD), (0, STEP)]), 44: react(LOW),
        45: (4, False, [(0, UP), (0, GUARD)] * 3),
    }
    return [(state,) + c[i] for i, state in enumerate(STATE_NAMES)]


STATE_NAMES = ["Stand", "WalkForward", "WalkBack", "PunchJab1", "PunchLowStrong", "PunchLow", "PunchCross",
               "BlockHigh", "BlockLow", "Parry", "Dodge", "HitJab", "HitHigh", "HitHard", "HitLow", "Fall",
               "GetUp", "Stunned", "HitIntoAir", "PunchHighStrong", "GroundBreaker1", "GroundBreaker2",
               "SkyBreaker1", "SkyBreaker2", "FaceBreaker1", "FaceBreaker2", "FaceBreaker3", "Throw", "Thrown",
               "Grab", "Celebrate", "PunchJab2", "PunchJab3", "Dash", "Special", "Special2", "GirlAttack",
               "SocksAttack", "SparrowAttack", "VoodooAttack1", "VoodooAttack2", "SpinAttack", "DashBack",
               "DashBehind", "HitLowHard", "PowerUp"]


def shot(y, flags=1):
    """A projectile: one glove-sized part flying forward; flag 1 in an fx clip plays sound 4."""
    return [(flags if i == 1 else 0, [word(0, 2, 30 + 30 * i, y)]) for i in range(10)]


def main():
    os.makedirs(OUT, exist_ok=True)
    # Stats: id, walk speed, attack divisors (jab, high, low), AI block speed, unused, AI style
    # weights NUTS/AGGR/PLAY/PASS, toughness. 50 is neutral; divisors must not be 0.
    power = [50, 45, 55, 50, 40, 55, 60, 45, 40]
    tough = [50, 55, 45, 50, 60, 45, 40, 55, 60]
    write("boxer_stats.bin", table(
        ["id", "speed", "jab", "high", "low", "block", "spare", "nuts", "aggr", "play", "pass", "tough"],
        [[b, 50, power[b], power[b] - 5, power[b] + 5, 50, 50, 25, 25, 25, 25, tough[b]] for b in range(9)]))
    # AI move sets: boxer (9 = any but 8), AI levels min..max, variant (0 stand, 1 idle, 2 per
    # pressure level 1..3 in file order), weight, then states padded with -1.
    rows = []
    for t in (9, 8):
        rows += [[t, 0, 9, 0, 10, 3, 31, 32, 6, -1], [t, 0, 9, 1, 10, 1, 3, 5, -1, -1],
                 [t, 0, 9, 2, 10, 20, 21, -1, -1, -1], [t, 0, 9, 2, 10, 22, 23, -1, -1, -1],
                 [t, 0, 9, 2, 10, 24, 25, 26, -1, -1]]
    write("boxer_moves.bin", table(["type", "min", "max", "var", "w", "m1", "m2", "m3", "m4", "m5"], rows))

    write("boxer.lay", ("// Fighter parts, slot = line\n%d\n" % len(LAYOUT)
                        + "".join("%s:0\n" % n for n in LAYOUT)).encode("ascii"))
    write("fx.lay", b"// one part\n1\nShot:0\n")
    for b, name in enumerate(BOXERS):
        # brush frames 0 body, 1 head, 2 glove, 3 leg, each on its own solid image
        sheet(name, [("brush", [(0, 0, 0, 36, 52), (1, 0, 0, 24, 24), (2, 0, 0, 14, 14), (3, 0, 0, 12, 50)])],
              [(36, 52, COLORS[b]), (24, 24, 0xE0B090), (14, 14, 0xD01010), (12, 50, 0x303030)])
        animation(name, name, "boxer.lay", boxer_clips(name))
        if name in FX_BOXERS:
            clips = [("one", 12, False, shot(-100)), ("two", 12, False, shot(-80))]
            if name == "pummel":
                clips.append(("finale", 4, False, [(0, [word(0, 0, 0, -75 - 10 * i)]) for i in range(6)]))
            animation(name + "-fx", name, "fx.lay", clips)
    # The fight screen's zap (breaker finishers) and the PowerUp glow.
    sheet("fight", [("brush", [(0, 0, 0, 40, 40)]), ("glow", [(0, 0, 0, 16, 16)] * 4)], [(40, 40, 0xFFFF80)])
    animation("fight", "fight", "fx.lay", [("zap", 8, False, [(0, [word(0, 0, 0, -80)])] * 4)])
    write("shadow.png", solid(40, 8, 0x202020))
    # The front end's intro animation (one looping clip).
    sheet("intro", [("brush", [(0, 0, 0, 32, 32)])], [(32, 32, 0xC02020)])
    animation("intro", "intro", "fx.lay", [("intro", 4, True, [(0, [word(0, 0, 0, -16)]), (0, [word(0, 0, 0, -24)])])])


if __name__ == "__main__":
    main()
