#!/bin/sh
# Builds each stand-in native library under stubs/native/<name>/*.c into <out>/lib<name>.so (JNI, gcc).
# Usage: build.sh <out dir>
set -e
out="$1"; here="$(cd "$(dirname "$0")" && pwd)"
jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$out"
for d in "$here"/*/; do
  [ -d "$d" ] || continue
  ls "$d"*.c >/dev/null 2>&1 || continue
  name="$(basename "$d")"
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$d"*.c -lm
done
