#!/usr/bin/env python3
"""Writes the title menu's resources into src/main/resources (placeholder art).

/blackfont_00.rff + /blackfont_00.png  font read by TitleMenu (and the front end)
/icon.png, /ic.png                     the two 40x40 menu icons

.rff (CharCodec.createFont), little-endian u16 unless said: mode, char height,
u8 first char, u16 char count; mode 0 then u16 cell width, u16 columns. The
PNG is the glyph grid, row-major from the first char. Each glyph here is a
solid block (space is empty), grey so it shows on black and on white.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, pixel):
    """RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw += bytes(pixel(x, y))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
            + chunk(b"IEND", b""))


def font(name, colour, cell_w=7, cell_h=10, first=32, count=224, columns=16):
    """A glyph for each Latin-1 character from space on: the texts are written in Latin-1."""
    rows = (count + columns - 1) // columns
    rff = struct.pack("<HHBHHH", 0, cell_h, first, count, cell_w, columns)

    def pixel(x, y):
        index = (y // cell_h) * columns + x // cell_w
        cx, cy = x % cell_w, y % cell_h
        ink = first + index != 32 and index < count and cx < cell_w - 1 and 1 <= cy < cell_h - 1
        return colour + (255,) if ink else (0, 0, 0, 0)

    write(name + ".rff", rff)
    write(name + ".png", png(columns * cell_w, rows * cell_h, pixel))


def icon(name, colour, size=40):
    write(name, png(size, size, lambda x, y: colour + (255,)))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    font("blackfont_00", (160, 160, 160))
    icon("icon.png", (64, 64, 160))
    icon("ic.png", (160, 64, 64))


if __name__ == "__main__":
    main()
