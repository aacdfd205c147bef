# Packages the manifest, res/ and assets/ with Debian's aapt into the resource apk Robolectric loads.
# Debian's aapt always gives the empty attr type the type id 1; R.java wants drawable 0x7f01 and
# style 0x7f02. This renumbers the types of the packaged resources.arsc: drawable 1, style 2, attr 3.
import os, struct, subprocess, sys, zipfile
apk = sys.argv[2]
os.makedirs(os.path.dirname(apk), exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res',
  '-A', 'src/main/assets', '-I', sys.argv[1], '-F', apk], check=True)
with zipfile.ZipFile(apk) as z:
    files = [(i, z.read(i.filename)) for i in z.infolist()]
order = ['drawable', 'style', 'attr']
for info, data in files:
    if info.filename != 'resources.arsc': continue
    d = bytearray(data); p = 12
    while struct.unpack_from('<H', d, p)[0] != 0x200: p += struct.unpack_from('<I', d, p + 4)[0]
    pkg, end = p, p + struct.unpack_from('<I', d, p + 4)[0]
    pool = pkg + struct.unpack_from('<I', d, pkg + 268)[0]
    count, start = struct.unpack_from('<I', d, pool + 8)[0], pool + struct.unpack_from('<I', d, pool + 20)[0]
    names = []
    for i in range(count):
        o = start + struct.unpack_from('<I', d, pool + 28 + 4 * i)[0]
        names.append(d[o + 2:o + 2 + d[o + 1]].decode())
    assert sorted(names) == sorted(order), names
    o = 0
    for i, name in enumerate(order):
        struct.pack_into('<I', d, pool + 28 + 4 * i, o)
        b = bytes([len(name), len(name)]) + name.encode() + b'\0'
        d[start + o:start + o + len(b)] = b; o += len(b)
    q = pool
    while q < end:
        if struct.unpack_from('<H', d, q)[0] in (0x201, 0x202): d[q + 8] = order.index(names[d[q + 8] - 1]) + 1
        q += struct.unpack_from('<I', d, q + 4)[0]
    files[files.index((info, data))] = (info, bytes(d))
    new = {old + 1: order.index(name) + 1 for old, name in enumerate(names)}
for i, (info, data) in enumerate(files):
    # The compiled manifest's references (Res_value: size 8, type 1) get the same numbers.
    if info.filename != 'AndroidManifest.xml': continue
    d = bytearray(data); q = d.find(b'\x08\x00\x00\x01')
    while q >= 0:
        if d[q + 7] == 0x7f: d[q + 6] = new[d[q + 6]]
        q = d.find(b'\x08\x00\x00\x01', q + 8)
    files[i] = (info, bytes(d))
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in files: z.writestr(info, data)
