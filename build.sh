#!/usr/bin/env bash
# Builds the app and runs its tests: bash build.sh [maven goals, default: test]
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
mvn -q -B -f libs/pom.xml install
mvn -B "${@:-test}"
