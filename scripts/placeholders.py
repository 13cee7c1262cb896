#!/usr/bin/env python3
"""Makes the placeholder art and sound: a solid white dot as the notification's small icon (the
system draws it as a mask) and a short beep as the bundled push sound. Run from the project root."""
import math, struct, wave, zlib

size = 24
rows = b"".join(
    b"\0" + b"".join(b"\xff\xff\xff" + (b"\xff" if (x - 11.5) ** 2 + (y - 11.5) ** 2 <= 100 else b"\0")
                     for x in range(size))
    for y in range(size))

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

with open("src/main/res/drawable/ic_notification.png", "wb") as f:
    f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

rate = 8000
with wave.open("src/main/res/raw/push_sound.wav", "wb") as w:
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(rate)
    w.writeframes(bytes(int(128 + 100 * math.sin(2 * math.pi * 880 * i / rate)) for i in range(rate * 3 // 10)))
