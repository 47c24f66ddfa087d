#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to <target>/aars): their classes go into
# <target>/classes, their resources and packages to aapt, which writes R into <r dir> and the
# resource APK to <target>/resources.ap_.
set -eu
cd "$(dirname "$0")/../.."
target=$1
rdir=$2
mkdir -p "$rdir" "$target/classes" "$target/aar"
res=()
pkgs=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$rdir" -F "$target/resources.ap_"
