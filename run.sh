#!/usr/bin/env bash
# Builds if needed, starts the GPS receiver stand-in (stubs/gps-receiver) with its sample track and
# opens the MIDlet in MicroEmulator's window; the stand-in stops when the emulator closes.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
bluecove=$(tr ':' '\n' < target/classpath.txt | grep bluecove | paste -sd:)
port=${BLUECOVE_PORT:-8090}

# the file system root that the folder and map pickers list
mkdir -p "$HOME/.microemulator/filesystem/root1"

java -cp "$bluecove" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true \
    -Dbluecove.emu.rmiRegistryPort="$port" \
    stubs/gps-receiver/GpsReceiver.java stubs/gps-receiver/track.nmea &
receiver=$!
trap 'kill $receiver 2>/dev/null' EXIT

java -cp "target/classes:$cp" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
    -Dbluecove.emu.rmiRegistryPort="$port" \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --quit torriLor.MainMIDlet
