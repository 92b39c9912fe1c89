#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): unpacks the AARs that Maven copied to
# target/aar, puts their classes into target/classes, and compiles the manifest and resources
# (the app's and the AARs') with aapt into the generated R and target/resources.ap_.
set -e
target=$1; framework=$2
res=(); pkgs=()
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  if [ -f "$d/classes.jar" ]; then (cd "$target/classes" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$target/classes/META-INF"
mkdir -p src/main/assets "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -A src/main/assets -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The first commit's own com.kk.union.Manifest holds the permission names.
rm -f "$target/generated-sources/r/com/kk/union/Manifest.java"
# R is compiled here: the first commit's src/main/java/com/kk/union/R.java stays out of the build,
# and the compiler's exclude of that path would match the generated one too.
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name '*.java')
