#!/bin/sh
# Re-generate the flat dependency lists of android-deps / android-test-deps after changing tools/args.txt
# (roots: main roots, then --test, then test roots; --bom/--pin entries). Needs network (Maven Central) once.
set -e
cd "$(dirname "$0")"
python3 resolve_max.py $(cat args.txt) > /tmp/flat.xml
python3 update_dep_modules.py /tmp/flat.xml ..
