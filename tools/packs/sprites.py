"""Placeholder sprite entries (the plain source of the sprite packs).

The art is missing: an entry holds frame rectangles, sequences and palette colours, no pixels
(Renderer.load). Payload format, bytes unsigned unless noted:
  u8 frames, per frame: s8 x, s8 y (offset from the draw point), u8 w, u8 h, u8 colour index
  u8 sequences, per sequence: u8 steps, per step: u8 frame, u8 ticks (40 ms)
  u8 palettes, u8 colours per palette, per palette and colour: u8 r, u8 g, u8 b
A frame draws as a filled rectangle in colour[palette][colour index]; a font entry has only
palettes (text colour = colour 0). Frames not listed are empty (0 x 0).
The comments name the Game slot (spriteSheets[N]) each entry is loaded into (Game.loadNextStep).
"""
import struct

# Player colours by board index 0..5, 6 = grey (finished / unplaced).
PLAYER = [0x2060E0, 0xF0D020, 0xE03030, 0x30B040, 0xA040C0, 0xF08020, 0x808080]
# The same colours darkened, for the HUD panels the names and scores are written on.
PLAYER_DARK = [0x102E6C, 0x5C500C, 0x601414, 0x14501C, 0x4C1C58, 0x683810, 0x404040]


def rect(w, h, c=0, x=0, y=0):
    return (x, y, w, h, c)


def centred(w, h, c=0):
    return (-(w // 2), -(h // 2), w, h, c)


def sprite(frames=None, seqs=None, palettes=None):
    return {'frames': frames or {}, 'seqs': seqs or [], 'palettes': palettes}


def one_colour_palettes(colours):
    return [[c] for c in colours]


SPRITES = {
    # spriteSheets[3]: screen background, frame 0 at (0, 0).
    ('/9', 0): sprite({0: rect(128, 160)}, palettes=[[0x142850]]),
    # spriteSheets[22]: the two icon buttons after the letters of the name grid (slot + (2, 9)).
    ('/9', 1): sprite({2: rect(10, 11, 0, -2, -9), 3: rect(10, 11, 0, -2, -9)},
                      palettes=[[0x80A0E0]]),
    # spriteSheets[29]: world tiles 0-5 (locked 6-11) on a 2x2 grid 60 x 45 apart, level tiles 12-15
    # (locked 20-23, spare 38-41), "new" marker 16, pictures 36/37 at (98, 97..109), path dots
    # 53 (to a locked level) / 54 (to an open one) 6 apart between the level tiles, stars 55
    # (filled) / 56 (empty) 12 apart, cursor 67.
    ('/9', 2): sprite(dict(
        [(i, rect(30, 30, 0)) for i in range(6)] +
        [(i, rect(30, 30, 1)) for i in range(6, 12)] +
        [(i, rect(20, 20, 0)) for i in range(12, 16)] +
        [(i, rect(20, 20, 1)) for i in range(20, 24)] +
        [(i, rect(20, 20, 3)) for i in range(38, 42)] +
        [(16, rect(6, 6, 2, 18, 0)), (36, rect(26, 40, 3)), (37, rect(26, 40, 3)),
         (53, centred(3, 3, 1)), (54, centred(3, 3, 2)),
         (55, rect(10, 10, 2)), (56, rect(10, 10, 1)), (67, rect(24, 24, 4, -2, -2))]),
        palettes=[[0x3080D0, 0x505868, 0xF0D030, 0x60A0F0, 0xF09020]]),
    # spriteSheets[19]: title logo 0 at (15, 16), menu icons 1 and 2, pointer 3 (left of a tile).
    ('/9', 3): sprite({0: rect(98, 40, 0), 1: rect(10, 10, 1), 2: rect(10, 10, 1),
                       3: rect(8, 8, 2)},
                      palettes=[[0x4090E0, 0xC0D0F0, 0xF0A020]]),
    # spriteSheets[2]: the main font; only the text colours of its palettes 0..4 (0 normal, 1 unselected
    # / titles, 2 game texts, 3 highlight and the \u0003 markup, 4 credits).
    ('/3', 1): sprite(palettes=one_colour_palettes(
        [0xFFFFFF, 0xB0D0FF, 0xFFE040, 0xFF9020, 0xC8C8C8])),
    # spriteSheets[18]: panels (0, 3, 4, 5, 7, 8, 9, 11), name box 1 (drawn mirrored around x 64),
    # letter highlight 2 (11 x 13 grid), title tab 13, row highlight 14, option highlight 16.
    ('/10', 0): sprite({0: rect(116, 96), 1: rect(100, 14, 0, -50, 0), 2: rect(11, 13, 1),
                        3: rect(116, 90), 4: rect(124, 90), 5: rect(128, 80), 7: rect(116, 80),
                        8: rect(120, 90), 9: rect(116, 14), 11: rect(116, 110),
                        13: rect(110, 20, 2), 14: rect(56, 11, 1), 16: rect(40, 12, 1)},
                       palettes=[[0x2A4A80, 0xF09020, 0x3A6AB0]]),
    # spriteSheets[5]: control legend icons 12/10/11 beside the text rows at y 122/132/142 (drawn at
    # y 133/136/138), 2/1/3 the same lit while their key is down. Palette 4 is used.
    ('/10', 1): sprite({12: rect(12, 9, 0, 0, -11), 10: rect(12, 9, 0, 0, -4),
                        11: rect(12, 9, 0, 0, 4), 2: rect(12, 9, 1, 0, -11),
                        1: rect(12, 9, 1, 0, -4), 3: rect(12, 9, 1, 0, 4)},
                       palettes=[[0x4070B0, 0xF0D030]] * 5),
    # spriteSheets[6]: help pictures 12-14 at (35, 63), option highlights 21-24 over their quarters;
    # sequence 2 is the reveal played once at (36, 30) before a match (the match waits for it).
    ('/10', 2): sprite({0: rect(56, 10, 2), 1: rect(56, 20, 2), 2: rect(56, 30, 2),
                        12: rect(58, 40), 13: rect(58, 40), 14: rect(58, 40),
                        22: rect(29, 20, 1), 23: rect(29, 20, 1, 29, 0),
                        24: rect(29, 20, 1, 0, 20), 21: rect(29, 20, 1, 29, 20)},
                       seqs=[[(0, 4)], [(0, 4)], [(0, 4), (1, 4), (2, 4), (1, 4), (0, 4)]],
                       palettes=[[0x2A4A80, 0xF09020, 0xF0D030]]),
    # spriteSheets[8]: start-corner markers 0-3, 7, 8 (drawn at quadrant origins (0|64, 0|61) beside
    # the board at (13, 1)), HUD panels 4 (current player at (0, 103), 65 wide, up to the first
    # other's at 65; in Duo the seat at 64 covers its last column) and 5 (others, 21 wide), both
    # as high as the row down to the bottom panel, in the dark colour; seat avatars 9-17 (9 +
    # the seat's symbol 0-8 from the 3x3 slot select) at (8, 108).
    # Palette = board index, 6 = finished.
    ('/10', 4): sprite(dict(
        [(0, rect(9, 9, 0, 2, 2)), (1, rect(9, 9, 0, 51, 2)), (2, rect(9, 9, 0, 2, 31)),
         (3, rect(9, 9, 0, 51, 31)), (7, rect(9, 9, 0, 51, 2)), (8, rect(9, 9, 0, 2, 31)),
         (4, rect(65, 19, 1)), (5, rect(21, 19, 1))] +
        [(i, rect(10, 10)) for i in range(9, 18)]),
        palettes=[[c, PLAYER_DARK[i]] for i, c in enumerate(PLAYER)]),
    # spriteSheets[11]: board 0 (20 cells of 5 px at (13, 1); drawn at (13, 1), it is the whole match
    # background above the HUD row at y 103, which it leaves to the HUD panels), bottom panels
    # 2 / 9 at (1, 122), score page row 8 (its height is the row step).
    ('/10', 5): sprite({0: rect(128, 103, 0, -13, -1), 2: rect(126, 38, 1), 9: rect(126, 38, 1),
                        8: rect(126, 24, 2)},
                       palettes=[[0x1C3C6C, 0x2A4A80, 0x305890]]),
    # spriteSheets[12]: the duel board (14 cells of 7 px at (15, 2)), drawn at (13, 0) as the whole
    # match background above the HUD row.
    ('/10', 6): sprite({0: rect(128, 103, 0, -13, 0)}, palettes=[[0x1C3C6C]]),
    # spriteSheets[13]: piece previews 0-167 (shape * 8 + orientation), 168 a 5 px board cell (for the
    # piece class), 169-174 candidate spots and 175-180 start corners on 5 px cells, one frame
    # per board index and in its colour (palette colours 1-6). Palette = board index.
    ('/10', 7): sprite(dict([(i, centred(16, 16)) for i in range(168)] +
                            [(168, rect(5, 5))] +
                            [(i, rect(3, 3, 1 + (i - 169) % 6, 1, 1)) for i in range(169, 181)]),
                       palettes=[[c] + PLAYER[:6] for c in PLAYER[:6]]),
    # spriteSheets[14] (duel only): 168 a 7 px board cell, 174/175 candidate spots, 178/179 start
    # corners, each in its board's colour (palette colours 1-2). Palette = board index - 4.
    ('/10', 8): sprite({168: rect(7, 7), 174: rect(3, 3, 1, 2, 2), 175: rect(3, 3, 2, 2, 2),
                        178: rect(5, 5, 1, 1, 1), 179: rect(5, 5, 2, 1, 1)},
                       palettes=[[c] + PLAYER[4:6] for c in PLAYER[4:6]]),
    # spriteSheets[15]: the 21 piece icons in two lines, 0-10 and 11-20 (11 px lower, as the strip
    # raises them); icon i sits (i % 11) * 5 px right of the draw point (score page draws them
    # all at one point; the strip draws at x - getX). Palette = board index, 6 grey.
    ('/10', 9): sprite(dict((i, rect(4, 4, 0, i % 11 * 5, i // 11 * 11)) for i in range(21)),
                       palettes=one_colour_palettes(PLAYER)),
    # spriteSheets[17]: title bar 48, corner 9, header 8, box 10, logo 12, soft key icons 23 28-32,
    # soft key label back 49, cursor arrows 42-45; sequences 0 right, 1 left, 2 down, 3 up
    # (3 steps), 5 down / 6 up page arrows (2 steps).
    ('/10', 10): sprite(dict(
        [(48, rect(128, 22)), (9, rect(30, 20, 2)), (8, rect(40, 10)), (10, rect(116, 140, 2)),
         (12, rect(48, 16)), (49, rect(40, 12, 2)),
         (42, rect(6, 10, 1)), (43, rect(6, 10, 1)), (44, rect(10, 6, 1)), (45, rect(10, 6, 1))] +
        [(i, rect(17, 6, 1)) for i in (23, 28, 29, 30, 31, 32)] +
        [(50 + s, rect(6, 10, 1, -3 + s, -5)) for s in range(3)] +
        [(53 + s, rect(6, 10, 1, -3 - s, -5)) for s in range(3)] +
        [(56 + s, rect(10, 6, 1, 0, -3 + s)) for s in range(3)] +
        [(59 + s, rect(10, 6, 1, 0, -3 - s)) for s in range(3)]),
        seqs=[[(50, 5), (51, 5), (52, 5)], [(53, 5), (54, 5), (55, 5)],
              [(56, 5), (57, 5), (58, 5)], [(59, 5), (60, 5), (61, 5)],
              [(56, 5)], [(56, 5), (57, 5)], [(59, 5), (60, 5)]],
        palettes=[[0x3A6AB0, 0xF0D030, 0x2A4A80]]),
    # spriteSheets[27]: award icons, sequences 0-2 of 10 steps at (30, 30); pictures 52-62 at (29, 25).
    ('/10', 11): sprite(dict(
        [(i, rect(60, 60, i, 4, 0)) for i in range(3)] +
        [(3 + i, rect(50, 50, i, 9, 5)) for i in range(3)] +
        [(i, rect(70, 60, 1)) for i in range(52, 63)]),
        seqs=[[(k + 3 * (s % 2), 2) for s in range(10)] for k in range(3)],
        palettes=[[0xF0D030, 0x60A0F0, 0xE06060]]),
    # spriteSheets[30]: menu rows 9 (selected) / 11 (background) at (8, y - 15), icons 0-3 and 5-8,
    # pictures 9-13 at (8, menuStartY - 52). Palettes 0..4.
    ('/10', 12): sprite(dict(
        [(i, rect(12, 12)) for i in (0, 1, 2, 3, 5, 6, 7, 8)] +
        [(9, rect(112, 20)), (11, rect(112, 20))] +
        [(i, rect(112, 40)) for i in (10, 12, 13)]),
        palettes=one_colour_palettes([0xF09020, 0x4070B0, 0x2A4A80, 0x60A060, 0x806040])),
    # spriteSheets[35]: colour choice: sequence 0 (one step) the choices around (64, 75), 1 the moving
    # one, 2 and 3 (11 steps) the chosen one. Palettes 0..5 = colours.
    ('/10', 13): sprite(dict(
        [(0, centred(12, 12)), (1, centred(16, 16))] +
        [(2 + s, centred(8 + s, 8 + s)) for s in range(11)]),
        seqs=[[(0, 2)], [(1, 2)], [(2 + s, 2) for s in range(11)],
              [(12 - s, 2) for s in range(11)]],
        palettes=one_colour_palettes(PLAYER[:6])),
    # spriteSheets[39]: bonus animations over the placed piece (or banner 0 at (64, 35)), played once.
    ('/10', 14): sprite({0: centred(80, 16), 1: centred(20, 20, 1), 2: centred(24, 24, 1),
                         3: centred(20, 20, 1), 4: centred(8, 8, 1)},
                        seqs=[[(k, 3), (4, 3), (k, 3), (4, 3)] for k in range(4)],
                        palettes=[[0xF0D030, 0xFFFFFF]]),
    # spriteSheets[36]: 3x3 mode cells 0-8 and locked cell 9; palette 0 face, 1 shadow, 2 raised.
    ('/10', 15): sprite(dict((i, rect(30, 26)) for i in range(10)),
                        palettes=one_colour_palettes([0x4080D0, 0x102040, 0xF0A030])),
    # spriteSheets[38]: match result at (64, 65): 1 (win), 3 (loss), 5 play once; 0, 2, 4 loop after.
    ('/10', 16): sprite(dict(
        [(k * 3 + s, centred(100 - 10 * s, 24 - 4 * s, k)) for k in range(3) for s in range(3)]),
        seqs=[[(0, 4), (1, 4)], [(2, 3), (1, 3), (0, 3), (1, 3), (0, 3), (0, 3)],
              [(3, 4), (4, 4)], [(5, 3), (4, 3), (3, 3), (4, 3), (3, 3), (3, 3)],
              [(6, 4), (7, 4)], [(8, 3), (7, 3), (6, 3), (7, 3), (6, 3), (6, 3)]],
        palettes=[[0xF0D030, 0x6080A0, 0xFFFFFF]]),
    # spriteSheets[40]: tutorial pointers, sequences 0-19 stepped by the caller (2, 3 or 4 steps).
    ('/10', 17): sprite(dict((s, rect(10, 10, 0, 2 * s, 0)) for s in range(4)),
                        seqs=[[(s, 5) for s in range(
                            2 if k in (0, 1, 13, 14, 15) else 4 if 3 <= k <= 10 else 3)]
                              for k in range(20)],
                        palettes=[[0xF09020]]),
    # spriteSheets[23]: the zoomed board (10 px cells) scrolled under a 100 x 100 clip; 1 for duel.
    ('/10', 18): sprite({0: rect(201, 201), 1: rect(148, 144)}, palettes=[[0x1C3C6C]] * 4),
    # spriteSheets[24]: start corners 2-7 (by board index) on the zoomed board.
    ('/10', 19): sprite(dict((2 + i, rect(8, 8, i, 1, 1)) for i in range(6)),
                        palettes=[PLAYER] * 7),
}

SPRITE_ENTRIES = sorted(SPRITES.keys(), key=lambda k: (int(k[0][1:]), k[1]))


def sprite_entry(pack, entry):
    s = SPRITES[(pack, entry)]
    frames = s['frames']
    n = max(frames) + 1 if frames else 0
    out = bytearray([n])
    for i in range(n):
        x, y, w, h, c = frames.get(i, (0, 0, 0, 0, 0))
        out += struct.pack('<bbBBB', x, y, w, h, c)
    out.append(len(s['seqs']))
    for seq in s['seqs']:
        out.append(len(seq))
        for f, ticks in seq:
            out += bytes([f, ticks])
    pals = s['palettes']
    out += bytes([len(pals), len(pals[0])])
    for pal in pals:
        for c in pal:
            out += bytes([(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff])
    return bytes(out)
