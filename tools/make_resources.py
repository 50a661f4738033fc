#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources (plain placeholder set).

Run from the repository root:  python3 tools/make_resources.py   (Python 3, standard library only)
Texts come from tools/texts/{main,x,y}.txt ("index<TAB>text" per line, written with writeUTF).

Formats (all integers big-endian; every pack is written at its full length, unused bytes zero):
  PNG       every window read with loadImage(pos,len) holds one PNG of exactly len bytes, padded
            with an ancillary chunk (tEXt, or a private one) before IEND. Palette-patched PNGs are
            colour type 3 with IHDR the only chunk before PLTE (PLTE at byte 33, data from 41).
  set       image set (MatchScreen.loadImages/loadFrames):
            count u8, count x (len u16, png[len]), zero padding up to the window.
  /0        0..5293 fonts + UI chrome (read by Popup at boot, before MusicMidlet.loadTrackData),
            then 15 sound slots at MusicMidlet.trackTable: byte 0 = 0 (MIDI), then a silent SMF.
            font at F (F = 0 small/textFont, 1700 large/titleFont): F chars (126 x u8 Latin-1
            code, for buildReverseIndex), F+128 moduleData (126 x sx,sy,w,h), F+632 frameData
            (126 x 0,g,0,0), F+1136 animTable {0,126}, F+1140 sheet PNG (560 / 660 bytes, blank).
            3500..5293 UI set: overlay 61x16, scrollArrowImage 11x8, selectionMarkerImage 22x8, bandCapImage 15x19,
            barStartCap1..G 17x15, introImage 240x320.
  /k /l     PNGs at the offsets MainCanvas reads (K_IMAGES).
  /m        0: 11 x u16 list offsets (into the block); 22: logo PNG (1489); 1511: list block (919):
            list = count u8, count x u16 /o offset, then 16 spare offsets (loadBracket may read on);
            2705: challenges (home u16, away u16, bonus u8, time u8, goal u8, n u8, n x (slot, minute)).
  /n        0: HUD set (scoreboard, icon, shadow); 600: goal set; 1400: goal (w,h) x 16;
            1432: goal frames 8 x 2 x 4; 1496: goal animTable 3 x {base,count}; 1622: body set;
            6305: bodyData; 6393: keeper set (2-entry palettes); 8352: 2 RGB; 8358: ballData;
            8394: kit set 2; 15371: kitData[2]; 15459: 8 x (RGB, RGB) kit colours.
            moduleData tables are (w,h) per image of their set, zero padded.
  /q        0: preview A (PLTE 16, entries 5..15 patched); 682: preview B (PLTE 12, entries 3..11);
            931: kit set (36 PNGs, PLTE 13, entries 2..12 = kit colours); 33009: kitData[0].
  /o        team: flag u8, kit0 11 RGB, kit1 11 RGB, 15 RGB, formation u8, ratings u24,
            16 x player offset u16, kit colour sets u8, UTF long name, UTF short name.
  /p        player: skills u24, position<<4|role u8, rating s8, UTF name.
  /r        10 x (D,M,F,count), then 24 formations x 32 bytes (10 x (x s8, y s8, pos u8), u16 link
            offset); 808..1064: link table (per group: count, count x (slot a | slot b << 4)), for
            MainCanvas.bytes (UnitAi.initSideTable).
  /u        ball set (13 images), 13 x (w,h), 5 frames x 4, animTable, shadow PNG.
  /v        22 x 4-byte unit records, unit n at (21-n)*4: [0] = 1 keeper (units 0, 11), rest 0.
  /w        tileset PNG, 99x43 tile ids (255 = none), 99x43 transforms, 3 grass sets of 4 tiles.
"""
import colorsys, os, random, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
u16 = lambda v: struct.pack('>H', v)

# ---------------------------------------------------------------- PNG
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def png(w, h, pal, px=None, trns=1, size=None, fixed_pal=False):
    """Indexed 8-bit PNG; pal = list of RGB ints, px(x,y) -> palette index (default 0),
    trns = number of leading palette entries that are fully transparent. size pads exactly
    (if needed the compression level varies, unused palette entries are added unless fixed_pal,
    and as a last resort tRNS is dropped)."""
    raw = b''.join(b'\0' + bytes(px(x, y) if px else 0 for x in range(w)) for y in range(h))
    for extra, trns in [(e, t) for t in (trns, 0) for e in range(1 if fixed_pal else 5)]:
        plte = b''.join(struct.pack('>I', c)[1:] for c in pal + [0] * extra)
        for level in (9, 0, 1, 6):
            body = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) + chunk(b'PLTE', plte)
            if trns:
                body += chunk(b'tRNS', b'\0' * trns)
            body += chunk(b'IDAT', zlib.compress(raw, level))
            data = b'\x89PNG\r\n\x1a\n' + body
            gap = size - len(data) - 12 if size else 0
            if gap == 0 or gap >= 12:
                break
        if gap == 0 or gap >= 12:
            break
    else:
        raise ValueError('cannot pad %dx%d to %d' % (w, h, size))
    if gap >= 14:
        data += chunk(b'tEXt', b'c\0' + b'.' * (gap - 14))
    elif gap:
        data += chunk(b'plAc', b'\0' * (gap - 12))
    data += chunk(b'IEND', b'')
    if size and len(data) != size:
        raise ValueError('png %dx%d is %d bytes, window %d' % (w, h, len(data), size))
    return data

def blank(w, h, size=None):
    return png(w, h, [0], size=size)

def flat(w, h, rgb, size=None):
    return png(w, h, [rgb], trns=0, size=size)

def iset(pngs, window):
    data = bytes([len(pngs)]) + b''.join(u16(len(p)) + p for p in pngs)
    assert len(data) <= window, (len(data), window)
    return data + bytes(window - len(data))

# ---------------------------------------------------------------- pack builder
class Pack:
    def __init__(self, size):
        self.b = bytearray(size)
    def put(self, pos, data, length=None):
        if length is not None:
            assert len(data) <= length, (pos, len(data), length)
        assert pos + len(data) <= len(self.b), (pos, len(data))
        self.b[pos:pos + len(data)] = data

def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(bytes(data))

rnd = random.Random(4)

# ---------------------------------------------------------------- colours
def hue(i, n, light=1.0):
    """A plain RGB for step i of n around the colour wheel."""
    r, g, b = colorsys.hsv_to_rgb((i % n) / n, 0.8, light)
    return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)

def rgb3(c):
    return struct.pack('>I', c)[1:]

FLAGS = 16                                   # frames in n1.png (12 px each)
FLAG_COLOURS = [hue(i, FLAGS) for i in range(FLAGS)]
TEAMS = 112

# ---------------------------------------------------------------- /0 : fonts, UI, music
FONT_CHARS = list(range(33, 127)) + list(range(224, 256))   # 126 glyphs (glyph index is a byte)
FONT_AT = (0, 1700)          # small (textFont/textGlyphs), large (titleFont/titleGlyphs)
UI_AT, UI_LEN = 3500, 1793   # set: overlay, scrollArrowImage, selectionMarkerImage, bandCapImage..G, introImage
UI_IMAGES = [(61, 16), (11, 8), (22, 8), (15, 19)] + [(17, 15)] * 6 + [(240, 320)]
TRACKS = [(5293, 455), (5748, 429), (6177, 476), (6653, 280), (6933, 175), (7108, 193),
          (7301, 416), (7717, 128), (7845, 102), (7947, 104), (8051, 4437), (12488, 3148),
          (15636, 1427), (17063, 916), (17979, 3023)]
MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
        b'MTrk' + struct.pack('>I', 12) + bytes([0, 0x90, 60, 0, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0]))

def font(height, normal):
    """chars, moduleData, frameData, animTable of a font whose sheet holds 16 glyphs a row."""
    narrow, wide = set('!\'.,:;1Iijl|`'), set('MWmw@%')
    cell = normal + 1
    mod, frm = bytearray(), bytearray()
    for g, c in enumerate(FONT_CHARS):
        ch = chr(c)
        w = normal - 3 if ch in narrow else normal + 1 if ch in wide else normal
        mod += bytes([g % 16 * cell, g // 16 * height, w, height])
        frm += bytes([0, g, 0, 0])
    return bytes(FONT_CHARS), bytes(mod), bytes(frm), u16(0) + u16(len(FONT_CHARS))

def make_0():
    p = Pack(21002)
    for at, (h, w, sheet_len) in zip(FONT_AT, ((9, 6, 560), (12, 8, 660))):
        chars, mod, frm, anim = font(h, w)
        p.put(at, chars, 128); p.put(at + 128, mod, 504); p.put(at + 632, frm, 504)
        p.put(at + 1136, anim, 4)
        p.put(at + 1140, blank(16 * (w + 1), (len(FONT_CHARS) + 15) // 16 * h, sheet_len))
    p.put(UI_AT, iset([blank(w, h) for w, h in UI_IMAGES], UI_LEN))
    for pos, size in TRACKS:
        p.put(pos, b'\0' + MIDI, size)
    return p.b

# ---------------------------------------------------------------- /k, /l
K_IMAGES = [(3616, 224, 24, 24), (3840, 95, 1, 1), (4577, 1940, 120, 80), (6517, 1731, 120, 80),
            (8248, 1775, 120, 80), (10023, 2314, 120, 80), (12337, 1282, 120, 80),
            (13619, 1814, 120, 80), (15433, 1256, 120, 80), (16689, 1478, 120, 80),
            (18167, 1835, 120, 80), (20002, 2506, 240, 60), (24509, 1652, 120, 80),
            (26161, 2179, 120, 80), (28340, 2315, 120, 80), (30655, 254, 120, 80)]

def make_k():
    p = Pack(30909)
    for pos, size, w, h in K_IMAGES:
        p.put(pos, blank(w, h, size))
    return p.b

def make_l():
    return blank(13, 16, 116)

# ---------------------------------------------------------------- teams and players
SYL = ['ka', 'ro', 'ven', 'tal', 'mi', 'dor', 'sa', 'lun', 'be', 'gra', 'no', 'vik', 'el', 'pa',
       'tor', 'si', 'mar', 'du', 'fen', 'ho', 'ri', 'zan', 'le', 'ost']
SUFFIX = ['FC', 'SC', 'City', 'United', 'Rovers', 'Town', 'Athletic', 'Sporting']
GIVEN = ['Ari', 'Bo', 'Cas', 'Dan', 'Eli', 'Fil', 'Gus', 'Hal', 'Ivo', 'Jon', 'Kai', 'Lev', 'Max',
         'Nil', 'Oli', 'Pim', 'Rui', 'Sem', 'Tim', 'Uwe', 'Vic', 'Wim', 'Yan', 'Zeb']
LATIN1 = {'o': '\xf6', 'a': '\xe1', 'e': '\xe9', 'u': '\xfc'}

def word(parts):
    w = ''.join(rnd.choice(SYL) for _ in range(parts))
    if rnd.random() < 0.15:                       # a few names carry a Latin-1 letter
        for a, b in LATIN1.items():
            if a in w[1:]:
                w = w[0] + w[1:].replace(a, b, 1)
                break
    return w.capitalize()

# /r formations: (D, M, F) groups, variants per group; positions 1-2 DEF, 3-5 MID, 6-7 FWD
GROUPS = [(4, 4, 2), (4, 3, 3), (3, 5, 2), (5, 3, 2), (4, 5, 1), (3, 4, 3), (5, 4, 1), (4, 2, 4),
          (3, 6, 1), (5, 2, 3)]
COUNTS = [3, 3, 3, 3, 2, 2, 2, 2, 2, 2]

def line(n, x, centre, wide, spread):
    """n players of one line: x depth (s8), y spread over +-spread, wide players get pos 'wide'."""
    out = []
    for i in range(n):
        y = 0 if n == 1 else -spread + 2 * spread * i // (n - 1)
        edge = n > 2 and i in (0, n - 1)
        out.append((x, y, wide if edge else centre))
    return out

def formation(d, m, f, variant, link_at=0):
    push = (0, 10, -8)[variant]                  # 0 flat, 1 higher midfield, 2 deeper
    spots = (line(d, -80, 1, 2, 100) + line(m, -25 + push, 4 if m < 3 else 3, 5, 105) +
             line(f, 50 + push // 2, 6, 7, 70 if f > 1 else 0))
    return b''.join(struct.pack('>bbB', x, y, pos) for x, y, pos in spots) + u16(link_at)

def links(d, m, f):
    """Formation links (UnitAi.initSideTable): count, then pairs 'from | to << 4' of slots 0..10:
    neighbours in each line, each player to the nearest (by y) of the line behind, keeper to the
    two middle defenders."""
    rows = [list(range(1, d + 1)), list(range(d + 1, d + m + 1)), list(range(d + m + 1, 11))]
    y = {s: (-100 + 200 * i // (len(r) - 1) if len(r) > 1 else 0) for r in rows for i, s in enumerate(r)}
    pairs = [(a, b) for r in rows for a, b in zip(r, r[1:])]
    for back, front in zip(rows, rows[1:]):
        pairs += [(min(back, key=lambda s: abs(y[s] - y[t])), t) for t in front]
    pairs += [(0, s) for s in sorted(rows[0], key=lambda s: abs(y[s]))[:2]]
    return bytes([len(pairs)] + [a | b << 4 for a, b in pairs])

LINKS_LEN = 256

def make_r():
    """/r: 808 bytes read by loadFormations, then the link table (LINKS_LEN bytes at 808) that
    UnitAi.initSideTable reads from MainCanvas.bytes through bytes 30-31 of each formation."""
    head, rows, table = bytearray(), bytearray(), bytearray()
    for (d, m, f), n in zip(GROUPS, COUNTS):
        head += bytes([d, m, f, n])
        link_at = len(table)
        table += links(d, m, f)
        for v in range(n):
            rows += formation(d, m, f, v, link_at)
    assert len(head + rows) == 808 and len(table) <= LINKS_LEN, len(table)
    return head + rows + table + bytes(LINKS_LEN - len(table))

def team_formation(k):
    g = k % 10
    v = (k // 10) % COUNTS[g]
    spots = formation(*GROUPS[g], v)
    return g << 2 | v, [spots[3 * s + 2] for s in range(10)]

def make_o_p():
    """Returns (/o bytes, /p bytes, team offsets)."""
    o, p, offsets = bytearray(), bytearray(), []
    names = set()
    for k in range(TEAMS):
        while True:
            name = word(2 + (k % 3 == 0))
            if name not in names:
                names.add(name); break
        short = name.upper()[:3]
        full = name + ' ' + SUFFIX[k % len(SUFFIX)]
        strength = 5 + k % 7                                   # 5..11
        fbyte, outfield = team_formation(k)
        positions = [0] + outfield + [0, 1, 3, 4, 6]           # GK, starters, bench
        players = []
        for j, pos in enumerate(positions):
            players.append(len(p))
            skills = 0
            for s in range(6):
                skills |= max(1, min(15, strength + rnd.randint(-3, 3))) << (4 * s)
            pname = rnd.choice(GIVEN)[0] + '. ' + word(2)
            p += struct.pack('>I', skills)[1:] + bytes([pos << 4, 0]) + utf(pname)
        c0, c1 = hue(k * 7, TEAMS), hue(k * 7 + TEAMS // 2, TEAMS, 0.9)
        kit0 = kit(c0, 0xFFFFFF if k % 2 else 0x202020)
        kit1 = kit(c1, 0x202020 if k % 2 else 0xFFFFFF)
        ratings = 0
        for a in range(5):
            ratings |= max(1, min(15, strength + rnd.randint(-2, 2))) << (4 * a)
        offsets.append(len(o))
        o += bytes([k % FLAGS]) + kit0 + kit1 + b''.join(rgb3(c0) for _ in range(15))
        o += bytes([fbyte]) + struct.pack('>I', ratings)[1:]
        o += b''.join(u16(x) for x in players) + bytes([k % 8 | (k + 3) % 8 << 4])
        o += utf(full) + utf(short)
    assert len(o) <= 23252 and len(p) <= 44006, (len(o), len(p))
    return o + bytes(23292 - len(o)), p + bytes(44006 - len(p)), offsets

def kit(shirt, trim):
    """11 colours: shirt (3 shades), shorts (3), socks (3), trim, number."""
    shade = lambda c, f: sum(int(((c >> s) & 255) * f) << s for s in (16, 8, 0))
    shorts = trim
    return b''.join(rgb3(c) for c in (shirt, shade(shirt, .8), shade(shirt, .6), shorts,
                                      shade(shorts, .8), shade(shorts, .6), shirt, shade(shirt, .8),
                                      shade(shirt, .6), trim, trim))

def utf(s):
    b = s.encode('utf-8')        # modified UTF-8 == UTF-8 for U+0001..U+FFFF without NUL
    return u16(len(b)) + b

# ---------------------------------------------------------------- /m
# list k -> teams; lists used by competitions carry 16 spare ids after them (loadBracket may read
# past the list when it holds more teams than the competition needs).
def make_m(team_at):
    lists = {0: range(0, 32), 1: range(32, 52), 2: range(52, 72), 3: range(72, 92),
             4: range(92, 112), 5: range(0, 112, 7), 6: range(0, 112), 8: range(3, 112, 7),
             9: range(0, 8), 10: range(40, 48)}
    block, where = bytearray(), {}
    for k, teams in sorted(lists.items()):
        where[k] = len(block)
        ids = list(teams)
        spare = [] if k == 6 else [t for t in range(TEAMS) if t not in ids][:16]
        block += bytes([len(ids)]) + b''.join(u16(team_at[t]) for t in ids + spare)
    where[7] = where[5]
    assert len(block) <= 919, len(block)
    p = Pack(2903)
    p.put(0, b''.join(u16(where[k]) for k in range(11)))
    p.put(22, blank(48, 288, 1489))                 # logo strip, 6 x 48x48
    p.put(1511, block, 919)
    # challenges: home u16, away u16, bonus, time, goal, n, n x (slot, minute); 21 plain entries
    # and 3 that start a goal down fill the 198 bytes exactly (no zero entry is counted as one)
    ch = bytearray()
    for day in range(24):
        goals = [(16 + day % 11, 20 + day * 2)] if day % 8 == 7 else []
        ch += (u16(team_at[day * 5 % TEAMS]) + u16(team_at[(day * 5 + 33) % TEAMS]) +
               bytes([day % 6, day % 6, day % 5, len(goals)]) + b''.join(bytes(g) for g in goals))
    assert len(ch) == 198, len(ch)
    p.put(2705, ch, 198)
    return p.b

# ---------------------------------------------------------------- match sprites (/n, /q, /u)
SKIN, HAIR = 0xE0B090, 0x503020
BODY_IMAGES, KIT_IMAGES = 36, 36          # images in the body set and in each kit set (8x16 each)

def kit_png(w, h, pal_len, top, mid, low):
    """Player-shaped block: shirt rows use entry 'top', shorts 'mid', socks 'low'."""
    def px(x, y):
        if y < h * 5 // 10: return top
        if y < h * 8 // 10: return mid
        return low if x in (1, 2, w - 3, w - 2) else 0
    return png(w, h, [0] * pal_len, px, fixed_pal=True)

def make_n():
    p = Pack(15507)
    hud = [blank(64, 15), blank(16, 8), blank(24, 6)]
    p.put(0, iset(hud, 600))
    goal = [blank(16, 48), blank(16, 48)]
    p.put(600, iset(goal, 800))
    gmod = bytearray(32); gmod[0:4] = bytes([16, 48, 16, 48])
    p.put(1400, gmod)
    p.put(1432, bytes([0, 0, 0, 0, 0, 1, 0, 0]) * 8)
    p.put(1496, b''.join(u16(v) for v in (0, 1, 8, 4, 40, 3)))
    body = [png(8, 16, [0, SKIN, HAIR], lambda x, y: 2 if y < 2 and 1 < x < 6 else
                1 if y < 5 and 1 < x < 6 else 0) for _ in range(BODY_IMAGES)]
    p.put(1622, iset(body, 4683))
    p.put(6305, module_sizes([(8, 16)] * BODY_IMAGES, 88))
    keeper = [png(8, 16, [0, 0x808080], lambda x, y: 1 if 4 < y < 10 else 0, fixed_pal=True)
              for _ in range(6)]
    p.put(6393, iset(keeper, 1959))
    p.put(8352, rgb3(0x20C020) + rgb3(0xE0E020))
    p.put(8358, module_sizes([(8, 16)] * 6, 36))
    ref = patch_palette(kit_png(8, 16, 13, 2, 5, 8), 47, [0x202020] * 11)   # third kit, not patched
    p.put(8394, iset([ref] * KIT_IMAGES, 6977))
    p.put(15371, module_sizes([(8, 16)] * KIT_IMAGES, 88))
    for i in range(8):
        p.put(15459 + 6 * i, rgb3(hue(i, 8)) + rgb3(hue(i, 8, 0.6)))
    return p.b

def module_sizes(sizes, window):
    data = b''.join(bytes(s) for s in sizes)
    return data + bytes(window - len(data))

def patch_palette(data, at, colours):
    """Writes colours into the PLTE at byte 'at' and fixes the PLTE CRC (as finishPng does)."""
    d = bytearray(data)
    end = at + 3 * len(colours)
    d[at:end] = b''.join(rgb3(c) for c in colours)
    plte_end = 41 + struct.unpack('>I', d[33:37])[0]
    d[plte_end:plte_end + 4] = struct.pack('>I', zlib.crc32(bytes(d[37:plte_end])))
    return bytes(d)

def make_q():
    p = Pack(33327)
    p.put(0, png(16, 16, [0] * 16,
          lambda x, y: 5 if y < 8 else 8 if y < 13 else 11 if x % 5 else 0, size=682, fixed_pal=True))
    p.put(682, png(16, 16, [0] * 12,
          lambda x, y: 3 if y < 8 else 6 if y < 13 else 9 if x % 5 else 0, size=249, fixed_pal=True))
    p.put(931, iset([kit_png(8, 16, 13, 2, 5, 8) for _ in range(KIT_IMAGES)], 32078))
    p.put(33009, module_sizes([(8, 16)] * KIT_IMAGES, 318))
    return p.b

def make_u():
    p = Pack(2620)
    ball = [png(6, 6, [0, 0xFFFFFF], lambda x, y: 0 if x in (0, 5) and y in (0, 5) else 1)] * 13
    p.put(991, iset(ball, 1439))
    p.put(2445, bytes([6, 6] * 13))
    p.put(2471, b''.join(bytes([0, i, 0xFD, 0xFD]) for i in range(5)))
    p.put(2491, u16(0) + u16(5))
    p.put(2495, png(36, 6, [0, 0x000000], lambda x, y: 1 if 1 <= y <= 4 and 1 < x % 9 < 8 else 0,
                    size=125))
    return p.b

def make_w():
    p = Pack(18741)
    p.put(0, blank(20, 20, 7501))
    p.put(7501, b'\xff' * 4257)
    p.put(11758, bytes(4257))
    for pos, length, (a, b) in ((16015, 951, (0x2E8B2E, 0x339933)), (16966, 830, (0x2A7F2A, 0x2E8B2E)),
                                (17796, 945, (0x3A9A3A, 0x33A033))):
        p.put(pos, iset([flat(20, 20, c) for c in (a, b, a, b)], length))
    return p.b

def make_v():
    """Unit n's record at (21-n)*4: [0] = 1 if the unit wears the keeper set (units 0 and 11)."""
    v = bytearray(88)
    for n in (0, 11):
        v[(21 - n) * 4] = 1
    return v

# ---------------------------------------------------------------- /img
def make_img():
    flags = png(19, 12 * FLAGS, [0] + FLAG_COLOURS, lambda x, y: 1 + y // 12)
    n2 = png(19, 48, [0] + FLAG_COLOURS[:4], lambda x, y: 1 + y // 12)
    imgs = {'01': blank(240, 160), '02': blank(240, 160), 'logoliga': blank(32, 32), 'n1': flags,
            'n2': n2, 'navibar': blank(242, 1), 'tabel': blank(45, 16), 'uefa': blank(16, 16),
            'goal': blank(60, 16), 'l2': blank(64, 48), 'l3': blank(64, 48), 'l4': blank(36, 12),
            'l5': blank(48, 28), 'stadion': blank(240, 100), 'lorong': blank(240, 320)}
    for name, data in imgs.items():
        write('/img/%s.png' % name, data)

# ---------------------------------------------------------------- texts
def texts(name, count):
    table = [None] * count
    with open(os.path.join(ROOT, 'tools', 'texts', name + '.txt'), encoding='utf-8') as f:
        for ln in f:
            if ln.strip() and not ln.startswith('#'):
                i, _, s = ln.rstrip('\n').partition('\t')
                table[int(i)] = s
    data = bytearray()
    for i, s in enumerate(table):
        assert s is not None, (name, i)
        assert all(0 < ord(c) < 256 for c in s), (name, i)
        data += utf(s)
    return data

def main():
    o, p, team_at = make_o_p()
    for name, data in (('/0', make_0()), ('/k', make_k()), ('/l', make_l()), ('/m', make_m(team_at)),
                       ('/n', make_n()), ('/o', o), ('/p', p), ('/q', make_q()), ('/r', make_r()),
                       ('/u', make_u()), ('/v', make_v()), ('/w', make_w())):
        write(name, data)
    make_img()
    main_texts = texts('main', 438)
    for lang in '123456':
        write('/' + lang, main_texts)
    write('/x', texts('x', 18))
    write('/y', texts('y', 62))

if __name__ == '__main__':
    main()
