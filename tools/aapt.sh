#!/bin/bash
# Makes R.java and the binary resource apk with Debian's aapt, and unpacks the classes of the
# support-library AARs into target/classes and androidx.test:monitor's into target/test-classes
# (Maven puts no AAR on a class path). Run by Maven in generate-sources.
set -e
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r" "$T/test-classes" "$T/empty-assets"
RES=(-S "$B/src/main/res"); PKGS=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && unzip -qo "$a"); fi
  case "$n" in
    androidx.test.monitor-*) (cd "$T/test-classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*'); continue;;
    androidx.test.*) continue;;
  esac
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
ASSETS="$B/src/main/assets"; [ -d "$ASSETS" ] || ASSETS="$T/empty-assets"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" -A "$ASSETS" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${EXTRA:+--extra-packages "$EXTRA"}
