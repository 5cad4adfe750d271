#!/bin/bash
# Builds the program and runs its tests on a clean checkout: installs the Debian packages the
# build and the tests need when they are missing, then runs Maven under a virtual display.
set -euo pipefail
cd "$(dirname "$0")"
packages="maven openjdk-17-jdk-headless libjpedal-jbig2-java djvulibre-bin libgtk-3-0 xvfb xauth"
missing=""
for p in $packages; do
    dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
done
if ! command -v mvn >/dev/null 2>&1 || ! command -v javac >/dev/null 2>&1 || [ -n "$missing" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi
xvfb-run -a -s "-screen 0 1280x800x24" mvn -B --no-transfer-progress package
