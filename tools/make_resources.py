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


# ---------------------------------------------------------------- data files

def u8(*values):
    return bytes(v & 0xff for v in values)


def s16(*values):
    return b''.join(struct.pack('>h', v) for v in values)


def text16(text):
    """Script text: UTF-16BE code units, as SceneManager reads them (packShort)."""
    return text.encode('utf-16-be')


def op(k, *args):
    """Script opcode k (stored as the negative byte -k) and its operand bytes."""
    return u8(-k, *args)


def say(actor, label, text, portrait=0, portrait_anim=0, bubble=0):
    """A dialogue block: portrait, its animation, the sprite that speaks (spriteBuffer index:
    0-2 heroes, 3+i monster i), the bubble animation, no colour ranges, label, text."""
    return u8(portrait, portrait_anim, actor, bubble, 0) + text16(label) + s16(-230) + text16(text)


def anim(name, width, height, rgb, sequences=40, frames=24):
    """/animationFile/<name>.x: one plain image, one region, one part anchored at the feet
    (centre, bottom), one frame, and `sequences` sequences of `frames` frames that all show it."""
    data = u8(1) + utf(name) + s16(1) + u8(0) + s16(0, 0, width, height)
    data += s16(1) + s16(0, -(width // 2), -height, 0)
    data += s16(1) + s16(1, 0)
    data += s16(sequences) + (s16(frames) + s16(*([0] * frames))) * sequences
    write('/animationFile/%s.x' % name, data)
    png('/animationFile/%s.png' % name, width, height, rgb)


def items():
    """XExpre.sys: name, description, then kind/flags, price, three stats, level, bonus tier.
    Kind (low byte): 0-10 equipment slot, 11 material, 12 mission item, 100 special;
    flags (high byte): 0x08 stackable consumable.
    Ids: 0-11 and 32-91 are the forge's six categories of twelve (Hero.skillTable), 12-31 more
    equipment, 92-99 materials, 100-109 battle items, 110-119 consumables and quest items,
    120-139 crafted goods."""
    rows = {}
    forge = [(0, '剑', 0), (32, '衣', 5), (44, '护腿', 7), (56, '帽', 4), (68, '靴', 8), (80, '护腕', 6)]
    for first, name, kind in forge:
        for grade in range(12):
            rows[first + grade] = ('%d阶%s' % (grade + 1, name), '一件%s' % name,
                                   kind, 100 * (grade + 1), 5 * (grade + 1), 3 * (grade + 1), 0, grade * 5 + 1, grade // 2)
    for grade in range(6):
        rows[12 + grade] = ('%d阶戒指' % (grade + 1), '一枚戒指', 9, 150 * (grade + 1), 2 * (grade + 1), 2 * (grade + 1), 0, grade * 5 + 1, grade)
        rows[18 + grade] = ('%d阶项链' % (grade + 1), '一条项链', 10, 150 * (grade + 1), 2 * (grade + 1), 2 * (grade + 1), 0, grade * 5 + 1, grade)
    materials = ['铁矿', '铜矿', '银矿', '草药', '灵芝', '人参', '布料', '丝绸']
    for i, name in enumerate(materials):
        rows[92 + i] = (name, '一种材料', 11, 20 + 10 * i, 0, 0, 0, 1, 0)
    rows[110] = ('金创药', '恢复生命', 0x0800, 20, 30, 0, 0, 1, 0)
    rows[111] = ('回气丹', '恢复法力', 0x0901, 20, 0, 30, 0, 1, 0)
    # In battle (ResultScene) flag 0x40 acts on the whole party, 0x10 with low bits 0 escapes.
    rows[112] = ('大还丹', '恢复全队生命', 0x4800, 80, 50, 0, 0, 1, 0)
    rows[113] = ('遁地符', '逃离战斗', 0x1800, 50, 0, 0, 0, 1, 0)
    # Battle drops.
    rows[100] = ('狼皮', '野狼的皮', 11, 30, 0, 0, 0, 1, 0)
    rows[101] = ('狼牙', '野狼的牙', 11, 40, 0, 0, 0, 1, 0)
    rows[102] = ('止血散', '恢复少量生命', 0x0800, 10, 20, 10, 0, 1, 0)
    count = 140
    data = s16(count)
    for i in range(count):
        name, desc, kind, price, a, b, c, lvl, tier = rows.get(i, ('物品%d' % i, '无', 100, 0, 0, 0, 0, 1, 0))
        data += utf(name) + utf(desc) + s16(kind, price, a, b, c, lvl, tier)
    write('/scene/XExpre.sys', data)


MISSION_FLAGS = 40


def missions():
    """XMission.sys holds the first mission flags (11-20 open the world map's cities);
    XMissionList.sys six strings a mission: title, text, needs, rewards, text when done, flag."""
    flags = [0] * MISSION_FLAGS
    flags[11] = 1
    write('/scene/XMission.sys', utf('MissionB') + s16(MISSION_FLAGS) + bytes(flags))
    rows = [('初入江湖', '去城里看看。', '0#', '1#110,2,', '已经到过城里了。', '1')]
    data = s16(len(rows))
    for row in rows:
        data += b''.join(utf(v) for v in row)
    write('/scene/XMissionList.sys', data)


def tables():
    write('/scene/XSkill.sys', utf('SkillB') + struct.pack('>i', 0))
    # XBugbear.sys: names (unused), then 11 shorts a row; row = (sprite << 2) + level - 1:
    # HP high word, attack, defence, crit %, dodge %, single-attack %, -, area %, exp, gold, HP low word.
    # Sprite 0: the wolves of the field (map 3); sprite 1: the sword master's fight there, area attacks only.
    rows = []
    for level in range(1, 5):
        rows.append([0, 110 + 5 * level, 5 * level, 5, 5, 60, 0, 80, 50 * level, 20 * level, 60 + 30 * level])
    for level in range(1, 5):
        rows.append([0, 105 + 130 * level, 0, 0, 0, 0, 0, 100, 100 * level, 80 * level, 250 * level])
    data = s16(2, len(rows)) + utf('野狼') + utf('武师')
    for row in rows:
        data += s16(*row)
    write('/scene/XBugbear.sys', data)
    write('/scene/XSmeltList.sys', u8(0))
    # world0.bin: 10 x 14 cells of 24 px, 0 = free.
    write('/scene/world0.bin', u8(10, 14) + bytes(10 * 14))


FLOOR, WALL = 1, 2
EXIT = 211        # upper id 211 + k: exit k
ARROW = 231       # upper id 231 + d: exit arrow facing d
CHASER = 221      # upper id 221 + k: a map enemy of kind k


def tile_map(kind, cols, rows, upper):
    """/scene/map<kind>.bin on the sheet map<kind>.png: floor inside, walls round the edge,
    `upper` maps (col, row) to an upper-layer id (exits, arrows, enemies, walls)."""
    data = u8(cols, rows) + utf('%d.png' % kind)
    for r in range(rows):
        for c in range(cols):
            lower = WALL if r in (0, rows - 1) or c in (0, cols - 1) else FLOOR
            if (c, r) in upper and upper[(c, r)] == WALL:
                lower = WALL
            up = upper.get((c, r), 0)
            data += struct.pack('>H', (lower << 8) | (0 if up == WALL else up))
    data += bytes(rows * cols)
    write('/scene/map%d.bin' % kind, data)
    png('/scene/map%d.png' % kind, 48, 24, (70, 110, 60))
    # Block types by sheet id: bit 0 blocks on the lower layer.
    write('/scene/%dBlock.bin' % kind, u8(3, 0, 0, 1))


def scene(num, scene_id, kind, name, entries, exits, monsters=(), heroes=((0, 1, 1, 0), (0, 1, 1, 0)),
          chasers=0, groups=(), drops=(), fight_bg=0, chunks=None):
    """/scene/scene<num>.bin. entries: (col, row, anim, triples); exits: (map, entry, triples);
    monsters: (anim name, anim, col, row, mode, triples); groups: (sprite, level, drop %);
    chunks: {key: [block bytes, ...]}; a triple is (flag, value, chunk)."""
    def triples(ts):
        return u8(len(ts)) + b''.join(u8(*t) for t in ts)
    data = u8(scene_id, kind, chasers)
    data += utf('%d,' % len(groups) + ''.join('%d,%d,%d,' % g for g in groups))
    data += utf('%d,' % len(drops) + ''.join('%d,' % d for d in drops))
    data += u8(fight_bg) + utf(name) + u8(len(entries))
    for col, row, a, ts in entries:
        data += u8(col, row, col, row, a) + triples(ts)
    data += u8(len(exits))
    for target, entry, ts in exits:
        data += u8(target, entry) + triples(ts)
    data += s16(1003) + u8(3 + len(monsters))
    data += utf('') + u8(0, 0, 0, 0) + triples(())
    for a, col, row, active in heroes:
        data += utf('') + u8(a, col, row, active) + triples(())
    for an, a, col, row, mode, ts in monsters:
        data += utf(an) + u8(a, col, row, mode) + triples(ts)
    for key, blocks in sorted((chunks or {}).items()):
        data += s16(1004) + u8(key) + s16(len(blocks))
        for block in blocks:
            data += s16(len(block)) + block
    data += s16(0)
    write('/scene/scene%d.bin' % num, data)


def start_map():
    """Map 2, where a new game begins (entry 1): 20 x 20 cells, exit 0 east to the city."""
    tile_map(2, 20, 20, {(19, 10): EXIT, (19, 11): EXIT, (18, 9): ARROW + 3, (8, 8): WALL, (9, 8): WALL,
                         (10, 19): EXIT + 1, (11, 19): EXIT + 1})
    scene(2, 2, 2, '村口', entries=[(17, 10, 2, ()), (5, 5, 1, ()), (10, 17, 0, ())],
          exits=[(1, 0, ()), (4, 0, ())])


def city_map():
    """Map 1, the city of the world map's city 0 (entry 2 from the world map): exit 0 west back
    to map 2, exit 1 south to the world map."""
    tile_map(1, 20, 20, {(0, 10): EXIT, (0, 11): EXIT, (1, 9): ARROW + 2, (10, 19): EXIT + 1, (11, 19): EXIT + 1,
                         (9, 18): ARROW + 1, (10, 0): EXIT + 2, (11, 0): EXIT + 2})
    scene(1, 1, 1, '城镇', entries=[(2, 10, 3, ()), (10, 17, 0, ()), (10, 10, 1, ()), (10, 2, 1, ())],
          exits=[(2, 0, ()), (0, 0, ()), (3, 0, ())])


def field_map():
    """Map 3, the field north of the city (entry 0 from the city): exit 0 south back to it.
    Three wolves (Chasers of kind 0) roam the north half; the sword master west of the entry
    starts a fight the player may lose (opcode 25 with round 999) and then branches on it. A branch
    runs the block after it at once, so each branch's dialogue has a block of its own."""
    tile_map(3, 20, 20, {(10, 19): EXIT, (11, 19): EXIT, (5, 5): CHASER, (14, 5): CHASER, (10, 9): CHASER})
    master = [say(3, '武师', '年轻人，和我过几招吧！'),
              op(23, 1, 1, 1, 1, 101, 0) + op(24),
              op(25) + s16(999) + u8(0),
              op(34, 3, 1), say(3, '武师', '你还差得远呢。'),
              op(36, 0, 0), say(3, '武师', '好功夫！'),
              op(37)]
    scene(3, 3, 3, '郊外', entries=[(10, 17, 0, ())], exits=[(1, 3, ())],
          monsters=[('npc', 1, 3, 17, 1, [(0, 0, 1)])],
          chasers=3, groups=[(0, 1, 100), (0, 2, 100)], drops=[100, 101, 102], chunks={1: master})


def village_map():
    """Map 4, the village south of map 2 (entry 0 from map 2): exit 0 north back to it."""
    tile_map(4, 20, 20, {(10, 0): EXIT, (11, 0): EXIT})
    scene(4, 4, 4, '山村', entries=[(10, 2, 1, ())], exits=[(2, 2, ())])


def world():
    png('/scene/worldMap.png', 240, 320, (60, 90, 50))
    png('/scene/cityName.png', 18 * 10, 64, LIGHT)
    png('/scene/sceneNameBack.png', 120, 24, PANEL)
    png('/scene/press.png', 48, 13, LIGHT)
    for name in ('1', '2', '3', '4'):
        midi('/sound/%s.mid' % name)
    for name, rgb in (('hero01', (200, 40, 40)), ('hero02', (40, 40, 200)), ('hero03', (200, 200, 40)),
                      ('npc', (160, 60, 160))):
        anim(name, 20, 32, rgb)
    anim('exitArrow', 16, 16, (255, 255, 255))
    anim('newmission', 60, 20, LIGHT)
    anim('missionstate', 10, 10, (255, 220, 0))
    anim('tanhao', 10, 16, (255, 60, 0))
    anim('paopao2', 16, 16, (255, 255, 255))


def battle_art():
    """ResultScene's images and fight/* animations, and the map enemy `guai` (blank placeholders)."""
    png('/animationFile/fight/fight0.png', 240, 320, (60, 80, 60))
    for name, w, h in (('wuxingjiaceng', 160, 60), ('herohead0', 40, 60), ('herohead1', 40, 60),
                       ('herohead2', 40, 60), ('gang', 2, 56), ('bloodLine', 32, 12), ('fightHP', 150, 23),
                       ('fightMP', 150, 23), ('dodge', 40, 20), ('fightHP+', 150, 23), ('baoji', 200, 32),
                       ('number', 100, 14), ('heroheadlinshi', 40, 60), ('jianjian', 12, 12), ('gameOver', 160, 60)):
        png('/animationFile/fight/%s.png' % name, w, h, LIGHT)
    # Digit strips (5 x 7 a digit), the HP/MP bar, the list divider and the result title.
    for name, w, h in (('gamemenu23', 50, 7), ('gamemenu5', 50, 7), ('gamemenu8', 50, 7),
                       ('gamemenu7', 49, 4), ('gamemenu9', 140, 4), ('gamemenu2', 40, 14)):
        png('/gamemenu/%s.png' % name, w, h, LIGHT)
    anim('fight/hero100', 24, 40, (200, 40, 40))
    anim('fight/bugbear0', 32, 28, (120, 110, 100))
    anim('fight/bugbear1', 24, 40, (60, 60, 160))
    anim('guai', 20, 20, (120, 110, 100))
    anim('fight/menu', 60, 60, (220, 200, 120))
    anim('fight/point', 10, 10, (255, 255, 0))
    for name in ('skill00', 'skill01', 'qungongtexiao', 'useDurg', 'skill6', 'fightAdd'):
        anim('fight/' + name, 30, 30, (255, 160, 60))
    anim('shuxingzengjia', 10, 10, (255, 255, 255))
    anim('shunyi', 30, 30, (255, 255, 255))


def data():
    items()
    missions()
    tables()
    world()
    start_map()
    city_map()
    field_map()
    village_map()
    battle_art()


if __name__ == '__main__':
    startup()
    data()
