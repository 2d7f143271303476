#!/usr/bin/env python3
"""Builds every data file the game opens from the readable sources in data/.

Run from the project root:  python3 data/build.py
Writes src/main/resources/{0,1,2,3,4,5,7,8,EN,DE,FR,IT,ES,PT,BR}. Standard library only,
deterministic output.

Shared formats (all big-endian):
  pack:        u16 N; u32 off[N+1]; data   (entry i = data[off[i]:off[i+1]])
  text table:  u16 count; count x (u16 len; UTF-8 bytes)
  sprite blob: u8 1; u8 mode (0 solid, 1 indexed8, 2 external); u16 W, H; u8 P, C;
               P*C x u32 ARGB; u16 M + M x (x,y,w,h); u16 F + F x (u8 K + K x (u16 m, s16 dx,
               s16 dy, u8 flags)); u16 A + A x (u16 L + L x (u16 frame, u8 ticks)); pixels
"""
import io
import math
import os
import struct
import unicodedata
import wave
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
LANGS = ['EN', 'DE', 'FR', 'IT', 'ES', 'PT', 'BR']


def u8(v): return struct.pack('>B', v & 0xFF)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v & 0xFFFF)
def s16(v): return struct.pack('>h', v)
def u32(v): return struct.pack('>I', v & 0xFFFFFFFF)
def rgb(c): return bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))


def pack(entries):
    out = [u16(len(entries))]
    off = 0
    for e in entries:
        out.append(u32(off))
        off += len(e)
    out.append(u32(off))
    return b''.join(out + list(entries))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images and sounds

def png(w, h, argb):
    """PNG (RGBA). argb is one colour for the whole image or a function (x, y) -> ARGB."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            c = argb(x, y) if callable(argb) else argb
            raw += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255))

    def chunk(kind, data):
        return u32(len(data)) + kind + data + u32(zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def silent_wav():
    buf = io.BytesIO()
    w = wave.open(buf, 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(8000)
    w.writeframes(b'\x80' * 800)  # 0.1 s of 8-bit silence
    w.close()
    return buf.getvalue()


# ---------------------------------------------------------------- font

def load_font():
    """char -> 10 rows of 6 ints (0/1), from data/font.txt."""
    glyphs = {}
    with open(os.path.join(HERE, 'font.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('# ') or line == '#':
                continue
            ch, rows = line[0], line[1:].split()
            cell = [[0] * 6 for _ in range(10)]
            for r, row in enumerate(rows):
                for c, p in enumerate(row):
                    cell[r + 1][c] = 1 if p == '#' else 0
            glyphs[ch] = cell
    return glyphs


# Accent pixels (column, row) for lower case (rows 1-2) and capitals (row 0).
ACCENTS = {
    '\u0301': ([(3, 1), (2, 2)], [(2, 0), (3, 0)]),          # acute
    '\u0300': ([(1, 1), (2, 2)], [(1, 0), (2, 0)]),          # grave
    '\u0302': ([(2, 1), (1, 2), (3, 2)], [(1, 0), (2, 0), (3, 0)]),  # circumflex
    '\u0303': ([(1, 2), (2, 1), (3, 2), (4, 1)], [(0, 0), (1, 0), (3, 0), (4, 0)]),  # tilde
    '\u0308': ([(1, 2), (3, 2)], [(1, 0), (3, 0)]),          # diaeresis
    '\u030a': ([(2, 1), (1, 2), (3, 2)], [(2, 0)]),          # ring
    '\u030c': ([(1, 1), (3, 1), (2, 2)], [(1, 0), (3, 0)]),  # caron
    '\u0306': ([(1, 1), (3, 1), (2, 2)], [(1, 0), (3, 0)]),  # breve
    '\u0304': ([(1, 2), (2, 2), (3, 2)], [(1, 0), (2, 0), (3, 0)]),  # macron
    '\u0307': ([(2, 2)], [(2, 0)]),                          # dot above
    '\u030b': ([(2, 1), (4, 1), (1, 2), (3, 2)], [(1, 0), (3, 0)]),  # double acute
    '\u0327': ([(2, 8), (1, 9)], [(2, 8), (1, 9)]),          # cedilla
    '\u0328': ([(3, 8), (4, 9)], [(3, 8), (4, 9)]),          # ogonek
}
FALLBACK = {'\u00c6': 'A', '\u00e6': 'a', '\u00d8': 'O', '\u00f8': 'o', '\u0110': 'D', '\u0111': 'd',
            '\u0141': 'L', '\u0142': 'l', '\u0152': 'O', '\u0153': 'o', '\u0131': 'i', '\u00d0': 'D',
            '\u00f0': 'd', '\u00de': 'P', '\u00fe': 'p', '\u0126': 'H', '\u0127': 'h', '\u0166': 'T',
            '\u0167': 't', '\u014a': 'N', '\u014b': 'n', '\u0138': 'k', '\u017f': 'f', '\u00ba': '\u00b0',
            '\u00aa': '\u00b0', '\u00d7': 'x', '\u00f7': '-', '\u00b7': '.', '\u00b4': "'", '\u00a8': '"',
            '\u00ae': '\u00a9', '\u00a2': 'c', '\u00a3': 'L', '\u00a5': 'Y', '\u00b1': '+', '\u00b2': '2',
            '\u00b3': '3', '\u00b9': '1', '\u00a6': '|', '\u00ac': '-', '\u00af': '-', '\u00b5': 'u'}


def glyph_for(ch, glyphs):
    """Bitmap for ch, or None for no glyph (space advance)."""
    if ch in (' ', '\u00a0', '\u00ad'):
        return None
    if ch in glyphs:
        return glyphs[ch]
    d = unicodedata.normalize('NFD', ch)
    if len(d) > 1 and d[0] in glyphs:
        cell = [row[:] for row in glyphs[d[0]]]
        lower = d[0].islower()
        if lower and d[0] in 'ij':
            cell[1] = [0] * 6  # drop the dot
        for mark in d[1:]:
            for (x, y) in ACCENTS.get(mark, ([], []))[0 if lower else 1]:
                cell[y][x] = 1
        return cell
    if ch in FALLBACK:
        return glyph_for(FALLBACK[ch], glyphs)
    if d and d[0] in FALLBACK:
        return glyph_for(FALLBACK[d[0]], glyphs)
    return glyphs['?']


# ---------------------------------------------------------------- sprites

TRANSPARENT = 0x00000000


def blob(mode, W, H, palettes, mods, frames, anims, pixels):
    out = [u8(1), u8(mode), u16(W), u16(H), u8(len(palettes)), u8(len(palettes[0]))]
    for pal in palettes:
        out += [u32(c) for c in pal]
    out.append(u16(len(mods)))
    for (x, y, w, h) in mods:
        out += [u16(x), u16(y), u16(w), u16(h)]
    out.append(u16(len(frames)))
    for parts in frames:
        out.append(u8(len(parts)))
        for (m, dx, dy, fl) in parts:
            out += [u16(m), s16(dx), s16(dy), u8(fl)]
    out.append(u16(len(anims)))
    for a in anims:
        out.append(u16(len(a)))
        for (f, t) in a:
            out += [u16(f), u8(t)]
    out.append(pixels)
    return b''.join(out)


def frames_1to1(n):
    return [[(i, 0, 0, 0)] for i in range(n)]


def anims_seq(count, length):
    return [[(k, 1) for k in range(length)] for _ in range(count)]


def solid(colours, sizes, frames=None, anims=None):
    """SOLID sprite: every module is the whole sheet colour (index 0). colours = one ARGB per
    palette. sizes = list of (w, h), one per module, all at (0, 0)."""
    W = max(w for w, h in sizes)
    H = max(h for w, h in sizes)
    return blob(0, W, H, [[c] for c in colours], [(0, 0, w, h) for w, h in sizes],
                frames or frames_1to1(len(sizes)), anims or anims_seq(24, 4), b'\x00')


def indexed(palettes, cells, frames, anims, sheet_w=256):
    """INDEXED8 sprite. cells = list of (w, h, pixels) per module, pixels = w*h colour indices.
    Identical cells share one rectangle; rectangles are packed in shelves."""
    placed = {}
    mods = []
    x = y = shelf = 0
    spots = []
    for (w, h, px) in cells:
        key = (w, h, bytes(px))
        if key not in placed:
            if x + w > sheet_w:
                x, y, shelf = 0, y + shelf, 0
            placed[key] = (x, y)
            spots.append((x, y, w, h, px))
            x += w
            shelf = max(shelf, h)
        mods.append(placed[key] + (w, h))
    W = sheet_w if y > 0 else max(1, x)
    H = y + shelf
    sheet = bytearray(W * H)
    for (sx, sy, w, h, px) in spots:
        for r in range(h):
            sheet[(sy + r) * W + sx:(sy + r) * W + sx + w] = bytes(px[r * w:(r + 1) * w])
    return blob(1, W, H, palettes, mods, frames, anims, bytes(sheet))


def fill(w, h, idx):
    return (w, h, [idx] * (w * h))


def bitmap(cell, w, h, ox, oy, idx):
    """cells from a 6x10 glyph, drawn at (ox, oy) in a w x h box with colour idx."""
    px = [0] * (w * h)
    for r in range(10):
        for c in range(6):
            if cell[r][c] and 0 <= r + oy < h and 0 <= c + ox < w:
                px[(r + oy) * w + c + ox] = idx
    return (w, h, px)


def outline(w, h, idx):
    px = [0] * (w * h)
    for x in range(w):
        px[x] = px[(h - 1) * w + x] = idx
    for y in range(h):
        px[y * w] = px[y * w + w - 1] = idx
    return (w, h, px)


def default_sprite():
    """Placeholder D: P=4, 64 modules/frames of 16x16, 24 animations of 4 frames, transparent."""
    return solid([TRANSPARENT] * 4, [(16, 16)] * 64)


def font_sprite(glyphs):
    """Font blob: 352 frames for U+0020..U+017F, 4 palettes (black, white, red, yellow)."""
    cells, frames, index = [], [], {}
    for i in range(352):
        g = glyph_for(chr(32 + i), glyphs) or [[0] * 6 for _ in range(10)]
        key = tuple(tuple(r) for r in g)
        if key not in index:
            index[key] = len(cells)
            cells.append(bitmap(g, 6, 10, 0, 0, 1))
        frames.append([(index[key], 0, 0, 0)])
    pals = [[TRANSPARENT, 0xFF000000], [TRANSPARENT, 0xFFFFFFFF],
            [TRANSPARENT, 0xFFC01818], [TRANSPARENT, 0xFFFFE040]]
    return indexed(pals, cells, frames, anims_seq(1, 1), sheet_w=192)


def font_map(glyphs):
    # lineHeight, lineSpacing, charSpacing, spaceAdvance, firstChar, count, frame per char
    m = [10, 2, 0, 4, 32, 352]
    m += [-1 if glyph_for(chr(32 + i), glyphs) is None else i for i in range(352)]
    return b''.join(s16(v) for v in m)


def hud_sprite(glyphs):
    """Sprite 16: gauge frames 0/1 (60x6), digits 31-40 and 41-50 (7x9), car icons 51/52."""
    cells = [fill(16, 16, 0)] * 64
    cells[0] = fill(60, 6, 2)
    cells[1] = fill(60, 6, 3)
    for d in range(10):
        g = glyphs[str(d)]
        cells[31 + d] = bitmap(g, 7, 9, 1, 0, 1)
        cells[41 + d] = bitmap(g, 7, 9, 1, 0, 3)  # speed digits, dark on the white panel
    cells[51] = outline(24, 20, 4)
    cells[52] = outline(24, 20, 4)
    pal = [TRANSPARENT, 0xFFFFFFFF, 0xFF30C030, 0xFF404040, 0xFFA0A0A0]
    anims = anims_seq(24, 4)
    anims[0] = [(2 + k, 1) for k in range(8)]  # gauge marker: blank frames
    return indexed([pal] * 4, cells, frames_1to1(64), anims)


def objects_sprite():
    """Sprite 20: trackside objects, bottom-centre anchored. Anim 0 tree, 1 chevron sign, 2 post."""
    cells = [fill(16, 16, 0), fill(24, 36, 1), fill(6, 12, 2), fill(28, 18, 3), fill(4, 16, 4),
             fill(4, 20, 5), fill(4, 4, 6)]
    frames = [[(1, -12, -48, 0), (2, -3, -12, 0)],
              [(3, -14, -34, 0), (4, -2, -16, 0)],
              [(5, -2, -20, 0), (6, -2, -24, 0)]]
    frames += [[(0, 0, 0, 0)]] * (64 - len(frames))
    anims = [[(0, 1)], [(1, 1)], [(2, 1)]] + [[(0, 1)]] * 21
    pal = [TRANSPARENT, 0xFF2E7D32, 0xFF6D4C2E, 0xFFF0C020, 0xFF808080, 0xFFF0F0F0, 0xFFD02020]
    return indexed([pal] * 4, cells, frames, anims)


def panel_sprite(colour, heights, block=20):
    """Horizon panel: frame 0 is a 360-px wide skyline of blocks (one colour), bottom aligned."""
    top = max(heights)
    sizes = [(16, 16)] + [(block, h) for h in heights]
    frames = [[(1 + i, i * block, top - h, 0) for i, h in enumerate(heights)]]
    frames += [[(0, 0, 0, 0)]] * 63
    return solid([colour] * 4, sizes, frames)


def sprite_pack(glyphs):
    sp = [default_sprite() for _ in range(46)]
    # cars: opponents (0), player side views (8, 9)
    # opponents: animation 0 lists 8 sizes, smallest first, anchored at the bottom centre
    sizes = [(5 * k, 3 * k) for k in range(1, 9)]
    sp[0] = solid([0xFF2050D0, 0xFF20A040, 0xFFE0C020, 0xFFE0E0E0], sizes,
                  [[(i, -w // 2, -h, 0)] for i, (w, h) in enumerate(sizes)],
                  [[(k, 1) for k in range(8)]])
    for i in (8, 9):
        sp[i] = solid([0xFFD02020] * 4, [(48, 28)] * 64, [[(m, -24, -28, 0)] for m in range(64)])
    # finish button game: key caps (44; frame = press depth 0..2, palette 1 hit, 2 wrong,
    # 3 idle, 4 special, 5 target) and their digit icons (45; frames 0..8 = keys 1..9, palette
    # 1 on the target, 2 on the others)
    sp[44] = solid([0xFF808080, 0xFF30C030, 0xFFD02020, 0xFF404040, 0xFF2050D0, 0xFFF0C020],
                   [(30, 22)] * 3, [[(m, -15, -11 + m, 0)] for m in range(3)], anims_seq(1, 1))
    keys = [bitmap(glyphs[str(d)], 6, 10, 0, 0, 1) for d in range(1, 10)] + [fill(6, 10, 0)]
    sp[45] = indexed([[TRANSPARENT, 0xFF000000], [TRANSPARENT, 0xFF000000],
                      [TRANSPARENT, 0xFFFFFFFF]], keys,
                     [[(min(i, 9), -3, -5, 0)] for i in range(15)], anims_seq(1, 1))
    sp[15] = solid([0xFFF0D020] * 4, [(16, 16)] * 64)
    sp[16] = hud_sprite(glyphs)
    sizes = [(16, 16)] * 64
    sizes[10] = sizes[11] = sizes[12] = (12, 16)
    sp[17] = solid([0xFFFF8000] * 4, sizes)
    a = anims_seq(24, 4)
    a[3] = [(0, 1), (1, 1)]
    sp[19] = solid([TRANSPARENT] * 4, [(16, 16)] * 64, None, a)
    sp[33] = solid([0xFFFFD000] * 4, [(32, 32)] * 64, [[(m, -16, -16, 0)] for m in range(64)])
    # main UI sheet: faint boxes so layouts can be seen
    sizes = [(16, 16)] * 64
    sizes[11], sizes[25], sizes[26], sizes[12] = (44, 6), (25, 12), (25, 12), (6, 9)
    frames = frames_1to1(64)
    frames[34] = [(34, -8, -8, 0)]
    a = anims_seq(24, 4)
    a[0] = [(k, 1) for k in range(5)]
    a[1] = [(k, 1) for k in range(5)]
    sp[34] = solid([0x50FFFFFF, 0x50000000, 0x50FFFFFF, 0x50FFFFFF], sizes, frames, a)
    sp[35] = solid([0xFF6C9CD0, 0xFF808080, 0xFF6C9CD0, 0xFF6C9CD0], [(64, 40)] * 64)
    sp[36] = solid([TRANSPARENT] * 4, [(16, 16)] * 64, None, anims_seq(32, 8))
    sp[40] = solid([0xFFD8B088] * 4, [(40, 48)] * 64)
    sp[41] = blob(2, 16, 16, [[TRANSPARENT]] * 4, [(0, 0, 16, 16)] * 64, frames_1to1(64),
                  anims_seq(24, 4), b'')
    sp[OBJ_SPRITE] = objects_sprite()
    sp[21] = panel_sprite(0xFF4F7F5A, [14, 18, 24, 28, 30, 26, 20, 16, 12, 14, 20, 26, 32, 28, 22, 16, 12, 12])
    sp[22] = panel_sprite(0xFFB07050, [8, 8, 30, 30, 30, 10, 8, 8, 8, 22, 22, 8, 8, 36, 36, 36, 12, 8])
    sp[23] = panel_sprite(0xFF7890A8, [10, 20, 34, 44, 30, 18, 12, 16, 26, 38, 48, 36, 22, 14, 10, 12, 16, 12])
    sp[24] = panel_sprite(0xFF5A6270, [20, 34, 26, 40, 18, 30, 46, 24, 16, 36, 28, 42, 22, 32, 18, 38, 26, 20])
    return sp


# ---------------------------------------------------------------- cars ("/2")

def rows(name):
    """The token lists of a data file's lines, blank lines and # comments left out."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f:
            t = line.split()
            if t and not t[0].startswith('#'):
                yield t


def car_pack():
    cars, teams = [], []
    for t in rows('cars.txt'):
        if t[0] == 'car':
            cars.append(t[1:])
        elif t[0] == 'team':
            teams.append([int(c, 16) for c in t[2:]])
    assert len(cars) == 12 and len(teams) == 11
    entries = []
    for c in cars:
        v = [int(x) for x in c[:8]]
        gears = [int(x) for x in c[8].split(',')]
        stats = [int(x) for x in c[9:21]]
        assert v[0] == len(entries) and len(stats) == 12
        e = [u8(v[1]), u8(v[2]), u8(v[3]), u16(v[4]), u16(v[5]), u8(v[6]), u16(v[7]), u8(len(gears))]
        e += [u16(g) for g in gears] + [u8(s) for s in stats]
        for pal in teams:
            e += [u8(len(pal))] + [rgb(col) for col in pal]
        entries.append(b''.join(e))
    return pack(entries)


# ---------------------------------------------------------------- tracks ("/3")

SEG_UNITS = 1024
HALF_WIDTH = 700      # halfRoadWidth: half the road width
FOG_START = 340       # fogStart: depth where the fog begins (full at 6144)
TEX_ROAD, TEX_ALT = 25, 26
OBJ_SPRITE = 20


def parse_tracks():
    themes, tracks = {}, []
    for t in rows('tracks.txt'):
        if t[0] == 'theme':
            kv = dict(p.split('=') for p in t[2:])
            themes[t[1]] = {'sky': int(kv['sky'], 16), 'rain': int(kv['rain'], 16),
                            'haze': int(kv['haze'], 16),
                            'grass': [int(g, 16) for g in kv['grass'].split(',')],
                            'panel': int(kv['panel'])}
        elif t[0] == 'track':
            segs = []
            for _ in range(int(t[3])):
                for run in t[4:]:
                    pitch = 0
                    if '^' in run:
                        run, p = run.split('^')
                        pitch = int(p)
                    kind, rest = run[0], run[1:]
                    k = 0
                    if 'x' in rest:
                        rest, kk = rest.split('x')
                        k = int(kk)
                    curve = {'S': 0, 'L': k, 'R': -k}[kind]
                    segs += [(curve, pitch)] * int(rest)
            tracks.append((int(t[1]), themes[t[2]], segs))
    return tracks


def check_track(segs):
    n = len(segs)
    assert all(c == 0 for c, p in segs[:6]), 'first 6 segments must be straight'
    assert segs[-1][0] == 0, 'last segment must be straight'
    assert sum(c for c, p in segs) * 3 in (360, -360), 'the lap must turn a full circle'
    assert all(-16 <= c <= 15 and -16 <= p <= 15 for c, p in segs)
    assert abs(sum(math.sin(math.radians(p)) for c, p in segs)) < 1e-6, 'hills must cancel'
    assert n < 2048


def geometry(segs):
    """Segment start points (x, y, z) in segment units; heading in degrees."""
    pts, x, y, z, h = [], 0.0, 0.0, 0.0, 0.0
    for c, p in segs:
        pts.append((x, y, z))
        h += c * 3
        x += math.sin(math.radians(h))
        y += math.cos(math.radians(h))
        z += math.sin(math.radians(p))
    return pts


def cell_data(segs):
    """36 x (u16 angle, s8 radius, s8 height): the track outline for the menu map, points
    sampled in lap order around the centre, radius scaled to 120."""
    pts = geometry(segs)
    n = len(pts)
    cx = sum(p[0] for p in pts) / n
    cy = sum(p[1] for p in pts) / n
    cz = sum(p[2] for p in pts) / n
    rmax = max(math.hypot(p[0] - cx, p[1] - cy) for p in pts)
    out = []
    for k in range(36):
        x, y, z = pts[k * n // 36]
        ang = int(round(math.degrees(math.atan2(x - cx, y - cy)))) % 360
        r = int(round(math.hypot(x - cx, y - cy) * 120 / rmax))
        hgt = max(-60, min(60, int(round((z - cz) * 120 / rmax * 4))))
        out.append(u16(ang) + s8(r) + s8(hgt))
    return b''.join(out)


def effects(segs):
    """Two cells per segment: [0] trackside sprite placement, [1] wall block or billboard."""
    n = len(segs)
    cells = []
    for s in range(n):
        a = b = 0
        ahead = [segs[(s + d) % n][0] for d in range(2, 5)]
        if segs[s][0] == 0 and any(ahead) and s + 4 < n:
            turn = next(c for c in ahead if c)
            a = 0x1000 | (3 if turn > 0 else 2)   # chevron on the outside of the bend
        elif s % 5 == 0 and s > 0:
            a = 0x1000 | ((s // 5) % 2)           # trees, left and right
        elif s % 5 == 2:
            a = 0x1000 | (4 + (s // 5) % 2)       # marker posts
        if s < 8 or s >= n - 8:
            b = 0x2000 | 0                        # pit walls around the start line
        elif s % 45 == 20:
            b = 0x3000 | 0 | (0x800 if (s // 45) % 2 else 0)  # billboard, mirrored every other
        cells += [a, b]
    return cells


def track_entry(theme, segs, panel):
    n = len(segs)
    col = lambda c: rgb(c)
    e = [cell_data(segs)]
    e += [u8(0)]
    e += [col(theme['sky']), col(theme['rain'])]             # headerFields 9, 10: sky
    e += [col(theme['haze'])]                                # near-road tint (unused widths)
    e += [col(theme['haze']), col(theme['rain'])]            # headerFields 11, 12: far ground, fog
    e += [col(theme['haze']), col(theme['rain'])]            # headerFields 13, 14: side fog
    e += [u16(FOG_START)]
    e += [u8(TEX_ROAD), u8(TEX_ALT), u8(0)]                  # road textures in "/5"
    e += [u16(40), u16(40), u16(1000)]                       # texture period, far fade, near fade
    e += [u16(HALF_WIDTH), u16(0)]
    e += [col(0xFFFFFF), col(0xC8C8C8)]                      # speed lines
    e += [u8(0x30)]                                          # 3 lanes
    e += [col(0x303030), col(0), col(0), col(0)]             # HUD band, unused, headerFields 15, 16
    e += [u8(0)]                                             # no map branches
    e += [u16(0), u16(150), u8(64), u8(0), u8(48)]           # block gap, front/side shading
    e += [u16(1), col(0xA0A0A8), u16(120), u16(160)]         # block 0: concrete wall
    e += [u16(3)]                                            # trackside objects -> slots 66..68
    for anim in range(3):
        e += [u8(OBJ_SPRITE), u8(anim), s8(0), u8(0), u8(0), u8(255), u8(255), u16(0), u16(0), u8(0), u8(0)]
    e += [u8(0)]
    billboard = [(0, 0x80, 0x80, 0x80), (1, 1280, 0, 40, 220), (0, 0xF0, 0xF0, 0xF0),
                 (1, 1100, 220, 400, 200), (0, 0xD0, 0x20, 0x20), (1, 1130, 250, 340, 140)]
    e += [u16(1), u8(len(billboard))]
    for cmd in billboard:
        if cmd[0] == 0:
            e += [u8(0), u8(cmd[1]), u8(cmd[2]), u8(cmd[3])]
        else:
            e += [u8(1)] + [u16(v) for v in cmd[1:]]
    e += [u16(1), u16(120), u8(3), col(0xD02020), col(0xF0F0F0)]   # kerbs on bends
    e += [u8(1), col(theme['grass'][0]), col(theme['grass'][1]), u8(0), u8(0)]
    places = [(0, -1300), (0, 1300), (1, -1000), (1, 1000), (2, -900), (2, 900)]
    e += [u16(len(places))] + [u8(o) + s16(x) for o, x in places]
    e += [u16(n), u8(2), u8(0), u8(0), s16(0)]
    e += [u16(((c & 31) << 10) | ((p & 31) << 5)) for c, p in segs]
    e += [u8(0)] * n                                          # grass colour set 0
    e += [u16(0)] * n
    e += [u16(v) for v in effects(segs)]
    e += [u16(0) + u16(0)] * n
    flags = []
    for s, (c, p) in enumerate(segs):
        f = 0
        if c:
            f = 0x40 | (0x20 if segs[s - 1][0] == 0 else 0)
        flags.append(u8(f))
    e += flags
    e += [u16(2), u16(0), u8(1), u8(0), u16(n // 2), u8(1), u8(0)]   # racing line: centre lane
    e += [u16(n)] + [u16(0)] * 5 + [u8(0), u8(panel), u8(0), s16(0)]
    return b''.join(e)


def track_pack():
    entries = []
    for i, (tid, theme, segs) in enumerate(parse_tracks()):
        assert tid == i
        check_track(segs)
        entries.append(track_entry(theme, segs, theme['panel']))
    assert len(entries) == 9
    return pack(entries)


def road_texture(alt):
    """64x16 half-road texture, column 0 = road edge, column 63 = centre line."""
    def px(x, y):
        if x < 4:
            return 0xFFD02020 if (y < 8) != alt else 0xFFF0F0F0
        if x < 6:
            return 0xFFF0F0F0
        if x >= 61 and y < 8:
            return 0xFFF0F0F0
        return 0xFF707070 if y % 4 < 2 else 0xFF6A6A6A
    return png(64, 16, px)


# ---------------------------------------------------------------- texts

def load_texts(path, table):
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            key, val = line.split('=', 1)
            table[key[0]][int(key[1:])] = val.replace('\\n', '\n')


def text_table(d, count):
    out = [u16(count)]
    for i in range(count):
        b = d.get(i, '').encode('utf-8')
        out += [u16(len(b)), b]
    return b''.join(out)


# Credit slots that fillCreditLines fills from whatever table is loaded and loadCreditTexts does not
# refresh (slot i >= 7 is id 26 + i; slots 0-2 are ids 30-32).
CREDIT_NAME_IDS = [30, 31, 32, 33, 36, 38, 40, 42, 48, 52, 55, 57, 59, 61, 63, 65, 67, 88, 90] + list(range(119, 129))


def language_pack(code):
    t = {'m': {}, 'r': {}, 's': {}}
    load_texts(os.path.join(HERE, 'texts', 'common.txt'), t)
    load_texts(os.path.join(HERE, 'texts', code + '.txt'), t)
    m, r, s = t['m'], t['r'], t['s']
    for i in range(30, 129):           # start-up table also holds the credits
        s.setdefault(i, m.get(i, ''))
    for i in CREDIT_NAME_IDS:          # and the race table the ones it does not use itself
        if 27 <= i <= 48:
            r.setdefault(i, m.get(i, ''))
    for i in (156, 157, 158):
        int(m[i])
    return pack([text_table(m, max(283, max(m) + 1)), text_table(r, max(66, max(r) + 1)),
                 text_table(s, max(129, max(s) + 1))])


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    glyphs = load_font()
    write('0', pack([b'\x00']))
    write('1', pack([b'\x00']))
    write('2', car_pack())
    write('3', track_pack())
    write('4', pack([font_map(glyphs), font_map(glyphs), font_sprite(glyphs), font_sprite(glyphs)]))
    images = [png(1, 1, TRANSPARENT)] * 27
    images[18] = png(8, 13, 0xFF203050)          # menu highlight pieces
    images[19] = png(8, 13, 0xFF203050)
    images[20] = png(60, 13, 0xFF203050)         # selector ornament (dialogs), drawn twice mirrored
    images[21] = png(64, 64, TRANSPARENT)        # sheet of sprite 41
    images[24] = png(320, 222, 0xFF6C8CB0)       # menu background
    images[TEX_ROAD] = road_texture(False)
    images[TEX_ALT] = road_texture(True)
    write('5', pack(images))
    write('7', pack([silent_wav()] * 16))
    write('8', pack(sprite_pack(glyphs)))
    for code in LANGS:
        write(code, language_pack(code))


if __name__ == '__main__':
    main()
