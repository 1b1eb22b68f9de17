#!/usr/bin/env python3
"""Writes the game B core resources into src/main/resources.

/math.bin  - read by FixedMath.loadTables: short n, n ints of the 16.16 sine table (256 entries per
             turn plus the wrap entry FixedMath.sine reads), then short n2, short n3 and n2 + n3
             ints of the second table (empty).
/moregames - read by MenuEngine.loadEntries: short count, then a UTF title and a UTF address for
             each entry (DataOutputStream format).
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

ENTRIES = [
    ("Game one", "http://www.example.com/games/1"),
    ("Game two", "http://www.example.com/games/2"),
]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def main():
    sine = [int(round(math.sin(2 * math.pi * i / 256) * 65536)) for i in range(257)]
    with open(os.path.join(OUT, "math.bin"), "wb") as f:
        f.write(struct.pack(">h", len(sine)) + struct.pack(">%di" % len(sine), *sine) + struct.pack(">hh", 0, 0))
    with open(os.path.join(OUT, "moregames"), "wb") as f:
        f.write(struct.pack(">h", len(ENTRIES)) + b"".join(utf(t) + utf(u) for t, u in ENTRIES))


if __name__ == "__main__":
    main()
