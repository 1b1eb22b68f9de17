#!/usr/bin/env python3
"""Writes the front end's resources of game B into src/main/resources (blank placeholders).

Fonts      /whitefont_00, /largefontred_00: .rff (mode 0 grid, see CharCodec.createFont) + .png.
Sheets     /<name>.is.idx + /<name>_00.png as ImageBank.readIndex reads them: big-endian
           short skip, byte flags (0), short imagesPerSprite (1), short totalFrames, then per
           sprite: short frames, UTF name, per frame: byte 0 (image 00, full frame), short x, y, w, h.
Images     /menu_bg.png, /menu-title_00.png, /bigbox.png, /smallbox_00.png, /smallbox_01.png,
           /trophy_heads.png, /ea_logo.png.
Sounds     GameMain.soundFiles: /menu.mid (silent SMF) and eight silent AMR-NB files.
"""
import os
import struct

from gen_title_resources import font, png

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    with open(os.path.join(OUT, path.lstrip("/")), "wb") as f:
        f.write(data)


def solid(path, w, h, rgb):
    write(path, png(w, h, lambda x, y: rgb + (255,)))


# sheet name -> [(sprite name, frame count, width, height)]
SHEETS = {
    "menubars": [("bar", 1, 240, 24), ("menu-underlay", 3, 168, 24)],
    "menu": [("button-icon", 2, 16, 16), ("left-tri", 1, 8, 12), ("right-tri", 1, 8, 12), ("lock", 1, 12, 12),
             ("confetti-1", 2, 4, 4), ("confetti-2", 2, 4, 4), ("confetti-3", 2, 4, 4), ("confetti-4", 2, 4, 4)],
    "belts": [("belt", 5, 168, 28)],
    "trophy": [("plate", 1, 64, 64), ("polaroid", 2, 64, 64)]
              + [(n, 1, 40, 40) for n in ("romeo", "spin", "kiriko", "voodoo", "steve", "socks", "sparrow",
                                          "molotov", "pummel")],
    "names": [("character", 9, 120, 20)],
    "portraits": [("portrait", 10, 36, 36)],
    "controls": [("controlicon", 1, 64, 64), ("facebreaker-bar", 4, 120, 12)],
}

COLOURS = [(200, 40, 40), (40, 120, 200), (230, 180, 40), (60, 160, 80), (150, 80, 190), (90, 90, 90)]


def sheet(name, sprites):
    width = max(n * w for _, n, w, _ in sprites)
    height = sum(h for _, _, _, h in sprites)
    total = sum(n for _, n, _, _ in sprites)
    idx = struct.pack(">hbhh", 0, 0, 1, total)
    bands = []
    y = 0
    for s, (sprite, n, w, h) in enumerate(sprites):
        idx += struct.pack(">h", n) + struct.pack(">H", len(sprite)) + sprite.encode("ascii")
        for f in range(n):
            idx += struct.pack(">bhhhh", 0, f * w, y, w, h)
        bands.append((y, h, n, w, s))
        y += h
    write("/%s.is.idx" % name, idx)

    def pixel(x, py):
        for top, h, n, w, s in bands:
            if top <= py < top + h:
                if x < n * w:
                    return COLOURS[(s + x // w) % len(COLOURS)] + (255,)
                break
        return (0, 0, 0, 0)

    write("/%s_00.png" % name, png(width, height, pixel))


def sounds():
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x00\xff\x2f\x00"  # tempo, 2 s of silence, end
    write("/menu.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)
    for name in ("block", "dash", "fall_mat", "punch_big", "punch_med", "punch_small", "ready_fight", "whoosh"):
        write("/%s.amr" % name, b"#!AMR\n" + b"\x7c" * 10)  # ten NO_DATA frames


def main():
    os.makedirs(OUT, exist_ok=True)
    font("whitefont_00", (255, 255, 255), 7, 10)
    font("largefontred_00", (220, 30, 30), 10, 14)
    for name, sprites in SHEETS.items():
        sheet(name, sprites)
    solid("/menu_bg.png", 16, 16, (30, 40, 70))
    solid("/menu-title_00.png", 240, 48, (150, 20, 20))
    solid("/bigbox.png", 200, 150, (230, 230, 230))
    solid("/smallbox_00.png", 90, 70, (200, 60, 60))
    solid("/smallbox_01.png", 90, 70, (60, 60, 200))
    solid("/trophy_heads.png", 16, 16, (60, 40, 20))
    solid("/ea_logo.png", 96, 96, (20, 20, 20))
    sounds()


if __name__ == "__main__":
    main()
