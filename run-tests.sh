#!/bin/bash
# Builds the project and runs every test: the database (setup-database.sh) and the stand-in
# server (stubs/standin.sh) are started first; the stand-in is stopped at the end.
set -e
cd "$(dirname "$0")"

./setup-database.sh
stubs/standin.sh start
trap 'stubs/standin.sh stop' EXIT
mvn -B package
