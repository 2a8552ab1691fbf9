#!/usr/bin/env python3
"""Writes the game's placeholder art, silent music and data files under src/main/resources.

Run from the project root:  python3 tools/make_resources.py
Images are plain single-colour PNGs of the size the code reads; music is one silent MIDI.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(path, width, height, rgb):
    """A plain single-colour PNG."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    row = b'\x00' + bytes(rgb) * width
    raw = row * height
    write(path, b'\x89PNG\r\n\x1a\n'
          + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9))
          + chunk(b'IEND', b''))


def midi(path):
    """A silent type-0 MIDI file: one track holding only a one-beat rest and its end."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    write(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track)


def utf(text):
    """DataOutputStream.writeUTF: u2 length, then (modified) UTF-8."""
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


DARK = (40, 40, 60)
PANEL = (90, 70, 50)
LIGHT = (200, 180, 120)


def startup():
    # GameConfig's settings: 20 bytes it skips, then the screen size as one UTF string.
    write('/scnb.png', bytes(20) + utf('240x320'))
    png('/loading.png', 240, 320, DARK)
    png('/logo/gameLogo.png', 160, 80, (120, 40, 40))
    png('/logo/11.png', 42, 22, LIGHT)
    png('/logo/bg.png', 240, 320, (30, 50, 80))
    for name in ('logo0', 'logo1', 'logo2', 'logo3', 'logo4', 'logo5', 'logo51', 'logo52'):
        png('/logo/%s.png' % name, 52, 40, (150, 120, 60))
    png('/logo/xian.png', 8, 2, LIGHT)
    png('/logo/last.png', 160, 100, (60, 30, 30))
    png('/mainmenu/bgUp.png', 240, 320, (50, 60, 90))
    png('/mainmenu/bgDown.png', 132, 54, PANEL)
    png('/mainmenu/text.png', 81, 7 * 17, LIGHT)
    png('/gamemenu/gamemenu0.png', 188, 214, PANEL)
    png('/gamemenu/gamemenu1.png', 11, 13, LIGHT)
    png('/intro/introBack.png', 240, 320, (20, 30, 40))
    png('/intro/introText.png', 120, 40, LIGHT)
    for name in ('sound1', '4', '5'):
        midi('/sound/%s.mid' % name)
    about = ['A role-playing game for MIDP 2.0 phones.',
             'Walk the maps, talk to people, take missions,',
             'fight in turn-based battles and craft your gear.',
             'Art and sound in this build are blank placeholders.']
    write('/about.ab', bytes([len(about)]) + b''.join(utf(s) for s in about))


if __name__ == '__main__':
    startup()
