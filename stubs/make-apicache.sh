#!/bin/sh
# Makes the bundled data src/main/assets/ApiCache/<name>.gz.ogg (gzip JSON, as OAApiV1 and the
# assets provider read it) from the readable sources stubs/server-data/ApiCache/<name>.json.
cd "$(dirname "$0")/.." || exit 1
mkdir -p src/main/assets/ApiCache
rm -f src/main/assets/ApiCache/*.gz.ogg
for f in stubs/server-data/ApiCache/*.json; do
	name=$(basename "$f" .json)
	gzip -9 -n -c "$f" > "src/main/assets/ApiCache/$name.gz.ogg"
done
