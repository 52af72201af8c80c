#!/usr/bin/env bash
# Developer aid: compiles main sources (+stubs, +R) with javac into a private folder, so that
# several people can check at once without touching target/classes. Usage: build/check.sh [outdir]
cd "$(dirname "$0")/.."
out=${1:-$(mktemp -d)}
M2=$HOME/.m2/repository
cp="$M2/android/arch/lifecycle/common/1.1.1/common-1.1.1.jar:$M2/android/arch/core/common/1.1.1/common-1.1.1.jar:$M2/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar:target/classes:$M2/com/google/zxing/core/3.5.4/core-3.5.4.jar"
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null | grep -v '\.2\.java$' > "$out.files"
javac -encoding UTF-8 -nowarn -Xmaxerrs 2000 -d "$out" -cp "$cp" @"$out.files" 2>&1 | grep -v '^Note:'
