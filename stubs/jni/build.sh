#!/bin/bash
# Builds the engine stand-in (hivebridge.c) into $1/libhivebridge.so with the machine's gcc.
set -e
out=${1:-$(dirname "$0")/../target/native}
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libhivebridge.so" "$(dirname "$0")/hivebridge.c" -lpthread
