#!/usr/bin/env python3
"""Writes the game's data files and its blank placeholder art and music into src/main/resources.

The world is the plainest one that lets every job of the game run: map 3 (the town where a new game
starts) and map 4 (a field with random encounters, a boss and a challenger); every other map id to 33
is an empty entry. Formats are those MapScreen, TileLayer and BattleScreen read."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
MAPS = 34


def write(path, data):
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(bytes(data))


def png(path, w, h, colors):
    """A blank picture: one flat colour for each frame of width w / len(colors)."""
    frame = w // len(colors)
    rows = b''
    for _ in range(h):
        rows += b'\0' + b''.join(bytes([c >> 16 & 255, c >> 8 & 255, c & 255, 255])
                                 for x in range(w) for c in [colors[min(x // frame, len(colors) - 1)]])

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def text(s):
    return list(s.encode('utf-16-be'))


def signed(values):
    return [v & 255 for v in values]


# ---------------------------------------------------------------- map tables (data file 0)

def npc(x, y, sprite, state, name, words):
    return signed([x, y, sprite, 0, state, len(name)]) + text(name) + [len(words)] + text(words)


def table(rows):
    out = [len(rows)]
    for row in rows:
        assert len(row) < 128
        out += [len(row)] + signed(row)
    return out


def tables(npcs, chests, exits):
    return table(npcs) + table(chests) + table(exits)


TOWN, FIELD = 3, 4
map_tables = {
    TOWN: tables(
        [npc(17, 16, 0, 1, '村民', '欢迎来到塔法之城！东边的出口通往塔法平原，那里常有怪物出没。'),
         npc(15, 18, 1, -2, '卫兵', ''),
         npc(12, 16, 2, 1, '道具商', '欢迎光临！'),
         npc(18, 12, 2, 1, '铁匠', '好武器才能打败狼王。'),
         npc(20, 18, 0, 1, '信使', '商城的宝物，发一条短信就能得到。'),
         npc(12, 17, 14, -1, '水晶', '')],
        [[15, 14, 1, 2, 1]],
        [[29, 12, 4, 0, FIELD, 1]]),
    FIELD: tables(
        [npc(4, 8, 3, 1, '剑客', '想和我比试一下吗？')],
        [],
        [[0, 10, 3, 0, TOWN, 1]]),
}

# ---------------------------------------------------------------- scripts (data file 1)


def op(code, *args):
    return signed([code, len(args)] + list(args))


def say(words, name):
    body = [len(words)] + text(words) + [len(name)] + text(name)
    return signed([20, len(body)]) + body


def notice(words):
    body = [len(words)] + text(words)
    return signed([40, len(body)]) + body


scripts = {
    TOWN: [
        say('这里就是塔法之城了。', '艾萨克') + say('听说平原上的狼王越来越猖狂了。', '洛丽塔')
        + say('我们四个一起去讨伐它吧！', '雷纳德') + op(-78, 1) + op(-110, 4) + op(-90, 2, 2) + op(-55, 2, 12, 17) + op(-83, 0, 1)
        + op(45, 0, 0) + notice('城中的水晶已经开启，可以用浮石传送回来。') + op(50, 0),
        op(-100, 3) + op(-42, 0) + op(-72, 2) + op(-41, 0) + op(47, 0),
        op(-100, 4) + op(-42, 1) + op(-72, 2) + op(-41, 0) + op(47, 0),
        op(-100, 5) + op(-30, 3) + op(47, 0),
    ],
    FIELD: [
        op(-100, 1) + say('来吧，让我看看你的本事！', '剑客') + op(-29, 33, 0, 1) + say('好身手！我认输了。', '剑客'),
        op(-60, 20, 8, 22, 12) + say('吼——！', '狼王') + op(-50, 0, 0) + say('终于打败了狼王！', '艾萨克')
        + op(-74, 1),
    ],
}


def script_entry(items):
    out = [len(items)]
    for s in items:
        out += list(struct.pack('>h', len(s))) + s
    return out


def data_file(entries):
    out = [MAPS]
    for m in range(MAPS):
        body = entries.get(m, [0])
        out += list(struct.pack('>H', len(body))) + body
    return out


# ---------------------------------------------------------------- map layers (/map/1_N.bin)

def layer(cols, rows, tiles, grid):
    """tiles: (type, tile image, frame, sway rotation); grid: rows of tile indexes, -1 empty."""
    out = [0, 0, cols, rows, 0, 0, len(tiles)]
    out += signed([t[0] for t in tiles])
    for t in tiles:
        out += [t[1], t[2], t[3]]
    for row in grid:
        out += signed(row)
    return out


def town():
    cols, rows = 30, 24
    ground = [[1 if y in (0, rows - 1) or x == 0 or x == cols - 1 and y != 12 else 0 for x in range(cols)]
              for y in range(rows)]
    objects = [[-1] * cols for _ in range(rows)]
    for x in range(3, 9):
        objects[2][x] = 1
        for y in range(3, 6):
            objects[y][x] = 0
    for x in range(22, 26):
        objects[4][x] = 2
    objects[20][5] = objects[20][6] = 3
    objects[20][24] = 4
    return [cols, rows] + layer(cols, rows, [(0, 0, 0, 0), (6, 0, 1, 0)], ground) + layer(
        cols, rows, [(1, 1, 0, 0), (2, 1, 1, 0), (1, 1, 2, 0), (7, 1, 3, 0), (5, 1, 4, 0)], objects)


def field():
    cols, rows = 24, 20
    ground = [[2 if y in (0, rows - 1) or x == 0 and y != 10 else 0 if y == 10 and x < 6 else 1
               for x in range(cols)] for y in range(rows)]
    objects = [[-1] * cols for _ in range(rows)]
    for x in range(8, 11):
        objects[5][x] = 0
    return [cols, rows] + layer(cols, rows, [(0, 0, 3, 0), (3, 0, 2, 0), (6, 0, 1, 0)], ground) + layer(
        cols, rows, [(1, 1, 2, 0)], objects)


# ---------------------------------------------------------------- hint pages ("hello")

def pages(items):
    out = [len(items)]
    for p in items:
        out += [len(p)] + text(p)
    return out


def midi():
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def art():
    grey, gold = 0x808080, 0xC8A040
    png('logo0.png', 120, 60, [0x2040A0])
    png('other/0.png', 30, 16, [0x204060])
    png('other/1.png', 30, 16, [0x204060])
    png('other/chuansong.png', 20, 30, [0x6060A0])
    png('other/item.png', 20, 20, [0xA06020])
    png('other/finger.png', 12, 12, [gold])
    png('other/finger2.png', 12, 12, [gold])
    for i in range(5):
        png('face/%d.png' % i, 16, 16, [0xF0F0F0])
    for i in range(14):
        png('movie/%d.png' % i, 60, 60, [0x303030 + i * 0x080808])
    png('pic/0_0.png', 240, 400, [0x102040])
    png('pic/0_1.png', 120, 100, [0x405070])
    for i in range(2, 13):
        png('pic/0_%d.png' % i, 40, 40, [0x506080])
    png('pic/1_4.png', 243, 16, [0x806040])
    png('pic/1_5.png', 240, 25, [0xE0C0A0])
    png('pic/2_2.png', 36, 10, [grey])
    png('pic/2_3.png', 112, 16, [0x3070B0, 0x7030B0, 0x30B070, 0xB07030, 0x7070B0, gold, 0xB03070])
    png('pic/2_4.png', 20, 10, [0xD02020, 0x2060E0])
    png('pic/2_5.png', 50, 10, [0xE04040, 0x4040E0, 0x40E040, 0xE0E040, 0x40E0E0])
    png('pic/2_6.png', 84, 12, [0xE06030, 0xE09030, 0x30E060, 0x30E0A0, 0xE0E0E0, 0xE0C030, 0x30C0E0])
    for i in (0, 1, 2, 3):
        png('pic/3_%d.png' % i, 32, 24, [0xC08060, 0xB07050])
    png('pic/3_14.png', 40, 30, [0x80C0FF, 0xA0E0FF])
    for i in range(4):
        png('pic/4_%d.png' % i, 32, 32, [[0x4060C0, 0xC060A0, 0x60A040, 0x8060C0][i]])
    for i in range(22):
        png('pic/5_%d.png' % i, 16, 16, [0x909090 if i < 7 else 0x60C060])
    for i in (0, 1, 2, 13):
        png('pic/6_%d.png' % i, 192, 32, [0xFFFFA0, 0xFFE080, 0xFFC060, 0xFFA040, 0xFF8020, 0xFF6000])
    for i in range(6):
        png('pic/7_%d.png' % i, 40, 40, [0x60A060 + i * 0x101000])
    png('pic/tile0.png', 80, 20, [0xC8B48C, 0x3060C0, 0x40A040, 0xB09060])
    png('pic/tile1.png', 100, 20, [0x805030, 0xA03030, 0x206020, 0xE080C0, 0x909060])
    png('pic/tile8.png', 560, 20, [0xE080C0] * 28)
    for i in range(10):
        write('music/%d.mid' % i, midi())


if __name__ == '__main__':
    write('data/0.bin', data_file(map_tables))
    write('data/1.bin', data_file({m: script_entry(s) for m, s in scripts.items()}))
    write('map/1_3.bin', signed(town()))
    write('map/1_4.bin', signed(field()))
    write('hello', pages(['去东边的塔法平原讨伐狼王。平原上的剑客也许愿意和你比试。', '狼王已经被打败了。可以用浮石传送回塔法之城。']))
    art()
