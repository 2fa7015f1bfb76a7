#!/usr/bin/env python3
"""Makes every resource the game opens into src/main/resources.

Run from anywhere: python3 tools/packs/make_packs.py
Sources: EN.txt (strings) beside this script; sprite payloads from sprites.py (same folder).

Pack format (Game.loadDataBlocks, readSegmentTable/seekSegment/decodeLzma), little-endian:
  u16 total entries, u16 part count, part count x u16 first entry of each part,
  then part 0's offset table: (entries in part + 1) x u32, absolute positions in the file.
  Parts 1.. are separate files NAME.N, each starting with its own offset table.
  Each entry starts with a header byte: below 127 raw (written here), 127 or more LZMA.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', '..', 'src', 'main', 'resources'))

sys.dont_write_bytecode = True
sys.path.insert(0, HERE)
from sprites import sprite_entry, SPRITE_ENTRIES  # noqa: E402

RAW = b'\x00'  # entry header byte: raw


def u16(v):
    return struct.pack('<H', v)


def u32(v):
    return struct.pack('<I', v)


def pack_files(name, entries, parts=(0,)):
    """entries: full entries (header byte included). Returns {file name: bytes}."""
    total = len(entries)
    header = u16(total) + u16(len(parts)) + b''.join(u16(p) for p in parts)
    files = {}
    for i, first in enumerate(parts):
        last = parts[i + 1] if i + 1 < len(parts) else total
        part = entries[first:last]
        prefix = header if i == 0 else b''
        pos = len(prefix) + 4 * (len(part) + 1)
        table = [pos]
        for e in part:
            pos += len(e)
            table.append(pos)
        data = prefix + b''.join(u32(o) for o in table) + b''.join(part)
        files[name if i == 0 else '%s.%d' % (name, i)] = data
    return files


# ---- Game.readValue: flag byte (type | 8 for a u16 count | tag << 4), count, elements ----
def value_bytes(elems=b''):
    return b'\x00' + bytes([len(elems)]) + bytes(elems)  # byte[]


def value_shorts(elems=()):
    return b'\x11' + bytes([len(elems)]) + b''.join(struct.pack('<h', v) for v in elems)  # short[], s16


# ---- string tables (Game.readStringTable): u32 count, count x u32 end offsets, UTF-8 ----
def unescape(text):
    out, i = [], 0
    while i < len(text):
        c = text[i]
        if c == '\\' and i + 1 < len(text):
            n = text[i + 1]
            if n == 'n':
                out.append('\n'); i += 2; continue
            if n == '\\':
                out.append('\\'); i += 2; continue
            if n == 'u' and i + 6 <= len(text):
                out.append(chr(int(text[i + 2:i + 6], 16))); i += 6; continue
        out.append(c)
        i += 1
    return ''.join(out)


def read_strings(path):
    segs = {0: {}, 1: {}, 2: {}}
    with open(path, encoding='utf-8') as f:
        for no, line in enumerate(f, 1):
            line = line.rstrip('\r\n')
            if not line.strip() or line.startswith('#'):
                continue
            seg_list, sid, text = line.split(' ', 2)
            for s in seg_list.split(','):
                table = segs[int(s)]
                if int(sid) in table:
                    raise SystemExit('%s:%d: id %s twice in segment %s' % (path, no, sid, s))
                table[int(sid)] = unescape(text)
    return segs


def string_table(strings, count):
    offsets, data = [], b''
    for i in range(count):
        s = strings.get(i, '').encode('utf-8')
        if any(ord(c) > 0xFFFF for c in strings.get(i, '')):
            raise SystemExit('string %d: characters above U+FFFF cannot be decoded' % i)
        data += s
        offsets.append(len(data))
    return u32(count) + b''.join(u32(o) for o in offsets) + data


# ---- sounds (/7): 0-3 play on the music channel (MIDI), 4-16 on the effects channel (WAV) ----
def silent_midi():
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'  # tempo 120 bpm; end after one beat
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(track)) + track)


def silent_wav(samples=400, rate=8000):
    data = b'\x80' * samples  # 8-bit unsigned PCM silence
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + u32(4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE' +
            b'fmt ' + u32(len(fmt)) + fmt + b'data' + u32(len(data)) + data)


# ---- PNG placeholders ----
def png(w, h, rgba):
    raw = b''.join(b'\x00' + bytes(rgba) * w for _ in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def main():
    files = {}

    # Sprite packs: entries the code loads as sprites come from sprites.py.
    packs = {'/9': {}, '/3': {}, '/10': {}}
    for pack, entry in SPRITE_ENTRIES:
        name = pack if isinstance(pack, str) else '/%d' % pack
        packs[name][entry] = RAW + sprite_entry(pack, entry)
    # /3 entry 0: the short[] handed to spriteSheets[2].loadShapes through readObject/readValue.
    packs['/3'][0] = RAW + value_shorts(())
    for name, entries in packs.items():
        count = max(entries) + 1
        files.update(pack_files(name, [entries.get(i, RAW) for i in range(count)]))

    # /1: loadArchive("/1") then entries 0 and 1 are read and not used: two empty byte[] values.
    files.update(pack_files('/1', [RAW + value_bytes(), RAW + value_bytes()]))

    # /0: loadSoundData("/0") = Game's block loader (u8 block count, then u8 size + bytes per
    # block); nothing reads the blocks. The bytes 00 00 01 00 00 00 00 00 00 00 are zero blocks,
    # and also a valid pack with no entries.
    files['/0'] = u16(0) + u16(1) + u16(0) + u32(10)

    # /7: 17 sounds.
    files.update(pack_files('/7', [RAW + (silent_midi() if i < 4 else silent_wav()) for i in range(17)]))

    # /EN: segment i is entry i, a string table.
    segs = read_strings(os.path.join(HERE, 'EN.txt'))
    count = max(max(t) for t in segs.values()) + 1
    files.update(pack_files('/EN', [RAW + string_table(segs[s], count) for s in (0, 1, 2)]))

    # Images: logo centred on the screen, splash drawn at 0,0 as the title screen, new.png a menu icon.
    files['/gl_logo.png'] = png(64, 32, (0, 0, 0, 0))
    files['/splash.png'] = png(128, 160, (0, 0, 0, 255))
    files['/new.png'] = png(12, 12, (0, 0, 0, 0))

    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
            f.write(data)
        print('%-14s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
