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
    # each line fits the about panel (about 165 px in the game's font); the game wraps only at 220 px
    about = ['A role-playing game', 'for MIDP 2.0 phones.',
             'Walk the maps, talk to', 'people, take missions,',
             'fight in turn-based', 'battles and craft', 'your gear.',
             'Art and sound in this', 'build are blank', 'placeholders.']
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


def choice(*options):
    """A choice menu (opcode 39): the option count, the total character count, then each option's
    length and characters."""
    return op(39, len(options), sum(len(o) for o in options)) + b''.join(u8(len(o)) + text16(o) for o in options)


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
    # Kinds by GameMenu's equipment grid (Hero.equipItem): 6 slot 0 (head), 0 slot 1 (hero 0's
    # weapon), 5 slot 2 (legs), 7 slot 3 (feet), 4 slot 4 (body), 8 slot 5 (wrists), 9 slot 6
    # (neck), 10 slots 7/8 (rings).
    forge = [(0, '剑', 0), (32, '衣', 4), (44, '护腿', 5), (56, '帽', 6), (68, '靴', 7), (80, '护腕', 8)]
    for first, name, kind in forge:
        for grade in range(12):
            rows[first + grade] = ('%d阶%s' % (grade + 1, name), '一件%s' % name,
                                   kind, 100 * (grade + 1), 5 * (grade + 1), 3 * (grade + 1), 0, grade * 5 + 1, grade // 2)
    for grade in range(6):
        rows[12 + grade] = ('%d阶戒指' % (grade + 1), '一枚戒指', 10, 150 * (grade + 1), 2 * (grade + 1), 2 * (grade + 1), 0, grade * 5 + 1, grade)
        rows[18 + grade] = ('%d阶项链' % (grade + 1), '一条项链', 9, 150 * (grade + 1), 2 * (grade + 1), 2 * (grade + 1), 0, grade * 5 + 1, grade)
    # Weapons of heroes 1 and 2 (kinds 1, 2) and a weapon any hero can wield (kind 3).
    for hero, name in ((1, '枪'), (2, '扇'), (3, '棍')):
        rows[23 + hero] = (name, '一件兵器', hero, 100, 5, 8, 0, 1, 0)
    materials = ['铁矿', '铜矿', '银矿', '草药', '灵芝', '人参', '布料', '丝绸']
    for i, name in enumerate(materials):
        rows[92 + i] = (name, '一种材料', 11, 20 + 10 * i, 0, 0, 0, 1, 0)
    # Battle drops.
    rows[100] = ('狼皮', '野狼的皮', 11, 30, 0, 0, 0, 1, 0)
    rows[101] = ('狼牙', '野狼的牙', 11, 40, 0, 0, 0, 1, 0)
    rows[102] = ('止血散', '恢复少量生命', 0x0864, 10, 20, 10, 0, 1, 0)
    # Low byte 100: the bag uses them (Hero.equipItem) instead of equipping them as weapons.
    rows[110] = ('金创药', '恢复生命', 0x0864, 20, 30, 0, 0, 1, 0)
    rows[111] = ('回气丹', '恢复法力', 0x0964, 20, 0, 30, 0, 1, 0)
    # In battle (ResultScene) flag 0x40 acts on the whole party, 0x10 with low bits 0 escapes.
    rows[112] = ('大还丹', '恢复全队生命', 0x4864, 80, 50, 0, 0, 1, 0)
    rows[113] = ('遁地符', '逃离战斗', 0x1864, 50, 0, 0, 0, 1, 0)
    rows[114] = ('信物', '村里祖传的信物，村长正在找它', 12, 0, 0, 0, 0, 1, 0)
    rows[115] = ('小还丹', '恢复少量生命', 0x0864, 40, 50, 0, 0, 1, 0)
    rows[116] = ('清心散', '用山中清泉和几味草药熬成的药散，服下后心神安定，能恢复一部分法力。'
                 '行走江湖的人常在身上带几包，以备不时之需。城里的药铺和山村的郎中都会配制，'
                 '只是火候不同，药效也略有差别', 0x0964, 40, 0, 50, 0, 1, 0)
    # Crafted goods (CraftScreen's recipes; its recipe list stores ids as bytes, so <= 127).
    rows[120] = ('疗伤药', '恢复生命', 0x0864, 40, 60, 0, 0, 1, 0)
    rows[121] = ('凝神散', '恢复法力', 0x0964, 40, 0, 60, 0, 1, 0)
    rows[122] = ('续命丹', '完全恢复', 0x0864, 120, 80, 0, 0, 1, 0)
    rows[123] = ('铁剑', '锻造的剑', 3, 200, 12, 6, 0, 1, 1)
    rows[124] = ('铜戒', '锻造的戒指', 10, 200, 3, 3, 0, 1, 1)
    rows[125] = ('银剑', '锻造的好剑', 3, 400, 20, 10, 0, 5, 2)
    rows[126] = ('布衣', '缝制的衣服', 4, 150, 0, 8, 0, 1, 1)
    rows[127] = ('丝帽', '缝制的帽子', 6, 300, 0, 12, 0, 5, 2)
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
    flags[21] = 1  # the elder's mission is on offer
    write('/scene/XMission.sys', utf('MissionB') + s16(MISSION_FLAGS) + bytes(flags))
    rows = [('初入江湖', '去城里看看。', '0#', '1#110,2,', '已经到过城里了。', '1'),
            ('寻找信物', '村长的信物丢了，山脚下的猎户或许知道下落。', '1#114,1,', '1#0,150,', '信物找到了，交给村长吧。', '21')]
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
    # XSmeltList.sys: (material id, count) x3 (id 0 = empty), product id, required title level
    # (profession x 4 + rank; 0 alchemist, 1 smith, 2 tailor). Materials are ids 92-99.
    recipes = [(95, 2, 0, 0, 0, 0, 120, 0), (95, 1, 96, 1, 0, 0, 121, 0), (96, 1, 97, 1, 95, 1, 122, 1),
               (92, 2, 0, 0, 0, 0, 123, 4), (93, 1, 92, 1, 0, 0, 124, 4), (94, 2, 92, 1, 0, 0, 125, 5),
               (98, 2, 0, 0, 0, 0, 126, 8), (99, 2, 98, 1, 0, 0, 127, 9)]
    write('/scene/XSmeltList.sys', u8(len(recipes)) + b''.join(u8(*r) for r in recipes))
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
    # Flags: 21 the elder's mission (1 offered, 2 taken, 3 done, 4 rewarded), 22 the hunter's token
    # (4 given), 23 the companion (5 in the party). Sprites: 3 elder, 4 hunter, 5 companion.
    elder, hunter = 3, 4
    scene(2, 2, 2, '村口', entries=[(17, 10, 2, ()), (5, 5, 1, ()), (10, 17, 0, ())],
          exits=[(1, 0, ()), (4, 0, ((23, 5, 31),))],
          monsters=[('npc', 5, 9, 3, 1, ((21, 1, 10), (21, 2, 11), (21, 3, 12), (21, 4, 13))),
                    ('hunter', 5, 13, 3, 1, ((22, 0, 20), (22, 4, 21))),
                    ('hero02', 5, 13, 13, 1, ((23, 0, 30),))],
          chunks={
              10: [say(elder, '村长', '年轻人，你来得正好。村里祖传的信物前几天不见了，那是全村人的念想。'
                       '我年纪大了走不动，你能替我去找一找吗？听说山脚下的猎户见过它。', portrait=1),
                   say(0, '周武龙', '好，我这就去找。'),
                   op(41, 0xff, 0, 0, 0, 0),
                   op(6, 0, 0, 0, 0, 0, 0xff, 0xff, 0xff, 0) + text16('寻找失落的信物'),
                   op(41, 0xff, 0, 0, 0, 1),
                   op(21, 21, 2) + op(31, 1)],
              11: [say(elder, '村长', '信物找到了吗？去问问山脚下的猎户吧。', portrait=1)],
              12: [say(elder, '村长', '这正是村里的信物！这些钱你拿着。', portrait=1),
                   op(1, 114, 1) + op(32, 1) + op(21, 21, 4) + op(2, 255, 0) + s16(150)
                   + op(7, 0) + text16('得到150金钱')],
              13: [say(elder, '村长', '多谢你了，年轻人。', portrait=1)],
              20: [say(hunter, '猎户', '我在山里捡到一件信物，你想要吗？'),
                   choice('请给我', '不用了', '你是谁？'),
                   op(34, 2, 0),
                   op(2, 114, 0) + s16(*[0] * 10) + op(21, 22, 4) + op(7, 0) + text16('得到信物'),
                   op(35, 2, 1),
                   say(hunter, '猎户', '那就算了。'),
                   op(36, 0, 0),
                   op(22, 4, 4, 10) + say(hunter, '猎户', '我是村里的猎户，住在山脚下。'),
                   op(37)],
              21: [say(hunter, '猎户', '快把信物交给村长吧。')],
              30: [say(5, '张宇真', '你要去城里？正好同路，让我和你一起走吧。', portrait=2),
                   op(21, 23, 5) + op(10, 1, 13, 13, 4),
                   op(9, 1, 0, 0, 4, 6),
                   op(27, 1)],
              31: [say(1, '张宇真', '南边我就不去了，我回村口等你。', portrait=2),
                   op(28, 1),
                   op(9, 1, 0, 0, 8, 6),
                   op(12, 1) + op(21, 23, 0)]})


def city_map():
    """Map 1, the city of the world map's city 0 (entry 2 from the world map): exit 0 west back
    to map 2, exit 1 south to the world map."""
    tile_map(1, 20, 20, {(0, 10): EXIT, (0, 11): EXIT, (1, 9): ARROW + 2, (10, 19): EXIT + 1, (11, 19): EXIT + 1,
                         (9, 18): ARROW + 1, (10, 0): EXIT + 2, (11, 0): EXIT + 2})
    # Flag 24: the arrival cutscene has run; flag 39 is never set (NPCs that always talk).
    # Sprites: 3 merchant, 4 Taoist, 5 driver.
    taoist, driver = 4, 5
    scene(1, 1, 1, '城镇', entries=[(2, 10, 3, ((24, 0, 40),)), (10, 17, 0, ()), (10, 10, 1, ()), (10, 2, 1, ())],
          exits=[(2, 0, ()), (0, 0, ()), (3, 0, ())],
          monsters=[('merchant', 5, 6, 7, 1, ((39, 0, 50),)),
                    ('taoist', 5, 6, 13, 1, ((39, 0, 60),)),
                    ('driver', 5, 14, 13, 1, ((39, 0, 70),))],
          chunks={
              40: [op(43) + op(18, 0, 0),
                   op(5, 6, 7, 8),
                   op(5, 2, 10, 8) + op(19, 0),
                   op(16, 0) + op(9, 0, 3, 3, 8, 3),
                   op(9, 0, 2, 2, 8, 3),
                   op(17, 0) + op(13, 0, 7) + op(29, 1) + op(30, 6) + op(7, 0) + text16('下雨了'),
                   op(44) + op(21, 24, 1)],
              50: [say(3, '商人', '客官，看看小店的货吧。'), op(26, 0)],
              60: [say(taoist, '道士', '贫道能呼风唤雨，你想要什么天气？'),
                   choice('下雨', '起云', '告辞'),
                   op(34, 2, 0),
                   op(29, 1) + op(22, 6, 0, 12) + say(taoist, '道士', '雨来！'),
                   op(35, 2, 1),
                   op(29, 2) + say(taoist, '道士', '云来！'),
                   op(36, 0, 0),
                   say(taoist, '道士', '慢走。'),
                   op(37)],
              70: [say(driver, '车夫', '要坐车去郊外吗？'),
                   choice('去郊外', '不去'),
                   op(34, 2, 0),
                   op(20, 3, 0),
                   op(36, 0, 0),
                   say(driver, '车夫', '那下次吧。'),
                   op(37)]})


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
    """Map 4, the village south of map 2 (entry 0 from map 2): exit 0 north back to it.
    Four NPCs on row 5 (columns 4, 8, 12, 16) start the mini-games (opcode 40): 0 mining,
    1 forging, 2 fishing, 3 hunting; NPC i runs chunk i + 1."""
    tile_map(4, 20, 20, {(10, 0): EXIT, (11, 0): EXIT})
    lines = ['来挖矿吧。', '来打造装备吧。', '来钓鱼吧。', '来打猎吧。']
    scene(4, 4, 4, '山村', entries=[(10, 2, 1, ())], exits=[(2, 2, ())],
          monsters=[('gamenpc', 1, 4 + 4 * i, 5, 1, ((0, 0, i + 1),)) for i in range(4)],
          chunks={i + 1: [say(3 + i, '村民', lines[i]), op(40, i)] for i in range(4)})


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


def craft_art():
    """The craft panel (CraftScreen): material frame, arrow, digits 5x7, item icons (12 frames of
    16x16), and the soft-key labels, a vertical strip of 11 frames of 25x13."""
    png('/gamemenu/border.png', 20, 20, PANEL)
    png('/gamemenu/arrow.png', 11, 11, LIGHT)
    png('/gamemenu/yellowNum.png', 10 * 5, 7, (255, 220, 0))
    png('/gamemenu/goodsIcon.png', 12 * 16, 16, (120, 160, 200))
    png('/gamemenu/button.png', 25, 11 * 13, LIGHT)


def minigame_art():
    """The mini-games' animations and images, the village NPCs' animation and the mini-game music."""
    anim('dadishu', 24, 24, (150, 100, 60), sequences=32, frames=3)
    anim('fish', 12, 12, (240, 240, 240), sequences=27, frames=4)
    anim('jinyuetuan', 20, 8, (230, 160, 40), sequences=8, frames=3)
    anim('gamenpc', 20, 32, (40, 160, 200))
    png('/smallgame/SG1BackGround.png', 240, 222, (90, 120, 60))
    png('/smallgame/diaoyuBJ1.png', 240, 227, (40, 90, 150))
    png('/smallgame/diaoyuBJ2.png', 240, 320, (30, 70, 130))
    png('/smallgame/shuzi.png', 50, 7, LIGHT)
    png('/smallgame/lianji.png', 40, 16, LIGHT)
    png('/smallgame/lianjishuzi.png', 200, 33, LIGHT)
    midi('/sound/8.mid')


def menu_art():
    """GameMenu's images /gamemenu/gamemenu2..31.png (0 and 1 are written by startup()), sized
    for the frames, strips and regions that GameMenu, ResultScene and the mini-games cut out of them."""
    icons = (90, 160, 200)
    sizes = {2: (111, 14), 3: (14, 14), 4: (125, 78), 5: (50, 7), 6: (85, 9), 7: (55, 8), 8: (50, 7),
             9: (148, 4), 10: (50, 36), 11: (4, 15), 12: (50, 7), 13: (5, 14), 14: (29, 17), 15: (175, 26),
             16: (45, 91), 17: (22, 22), 18: (48, 24), 19: (8, 7), 20: (50, 7), 21: (56, 28), 22: (192, 16),
             23: (50, 7), 24: (57, 21), 25: (49, 78), 26: (26, 13), 27: (96, 48), 28: (12, 10), 29: (96, 97),
             30: (64, 48), 31: (8, 8)}
    for i, (w, h) in sizes.items():
        png('/gamemenu/gamemenu%d.png' % i, w, h, icons if i in (21, 22, 24, 27, 30) else LIGHT if h <= 15 else PANEL)


def events_art():
    """NPCs, portraits and weather of the scripted events and the rain music (the shop's divider is
    gamemenu9, written by menu_art)."""
    for name, rgb in (('hunter', (120, 80, 40)), ('merchant', (40, 160, 160)), ('taoist', (220, 220, 220)),
                      ('driver', (90, 90, 90))):
        anim(name, 20, 32, rgb)
    anim('brow/ap1', 48, 48, (170, 120, 160))
    anim('brow/ap2', 48, 48, (80, 80, 200))
    anim('rainy', 8, 4, (220, 230, 240))
    anim('yun', 60, 30, (230, 230, 230))
    midi('/sound/6.mid')


def battle_art():
    """ResultScene's images and fight/* animations, and the map enemy `guai` (blank placeholders)."""
    png('/animationFile/fight/fight0.png', 240, 320, (60, 80, 60))
    for name, w, h in (('wuxingjiaceng', 160, 60), ('herohead0', 40, 60), ('herohead1', 40, 60),
                       ('herohead2', 40, 60), ('gang', 2, 56), ('bloodLine', 32, 12), ('fightHP', 150, 23),
                       ('fightMP', 150, 23), ('dodge', 40, 20), ('fightHP+', 150, 23), ('baoji', 200, 32),
                       ('number', 100, 14), ('heroheadlinshi', 40, 60), ('jianjian', 12, 12), ('gameOver', 160, 60)):
        png('/animationFile/fight/%s.png' % name, w, h, LIGHT)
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
    menu_art()
    items()
    missions()
    tables()
    world()
    events_art()
    start_map()
    city_map()
    field_map()
    village_map()
    craft_art()
    minigame_art()
    battle_art()


if __name__ == '__main__':
    startup()
    data()
