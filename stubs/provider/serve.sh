#!/usr/bin/env bash
# Stand-in for the provider's playlist, EPG and stream server, for tries: writes an XMLTV file whose
# programmes cover the current hours (also gzipped), an HLS stream under a path per channel and an MP4
# for the film and the series (with ffmpeg, if installed) and serves them with the playlist on
# http://127.0.0.1:8080/ until stopped.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../../target/provider"
mkdir -p "$out/hls"
cp "$here/playlist.m3u" "$out/"
python3 - "$out/epg.xml" <<'PY'
import sys, time
start = int(time.time()) // 3600 * 3600 - 3600
fmt = lambda t: time.strftime('%Y%m%d%H%M%S +0000', time.gmtime(t))
chans = {'news.de': ('Nachrichten HD', 'Tagesschau'), 'sport.de': ('Sport 1', 'Fußball live'), 'kids.de': ('Kinderkanal', 'Zeichentrick')}
xml = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv>']
xml += [f'  <channel id="{i}"><display-name>{n}</display-name></channel>' for i, (n, _) in chans.items()]
for i, (_, title) in chans.items():
    for h in range(6):
        t = start + h * 3600
        xml.append(f'  <programme start="{fmt(t)}" stop="{fmt(t + 3600)}" channel="{i}"><title>{title} {h + 1}</title><desc>Folge {h + 1}</desc></programme>')
open(sys.argv[1], 'w').write('\n'.join(xml + ['</tv>', '']))
PY
gzip -kf "$out/epg.xml"
if command -v ffmpeg >/dev/null; then
  ffmpeg -loglevel error -y -f lavfi -i testsrc=duration=10:size=320x180:rate=25 -f lavfi -i sine=duration=10 \
    -c:v libx264 -c:a aac -f hls -hls_time 2 -hls_list_size 0 "$out/hls/news.m3u8"
  # A URL per entry: the channels share the segments, the film and the series one MP4 file.
  for c in sport kids; do cp "$out/hls/news.m3u8" "$out/hls/$c.m3u8"; done
  mkdir -p "$out/movie/user/pass" "$out/series/user/pass"
  ffmpeg -loglevel error -y -i "$out/hls/news.m3u8" -c copy "$out/movie/user/pass/1001.mp4"
  cp "$out/movie/user/pass/1001.mp4" "$out/series/user/pass/2001.mp4"
else
  echo "ffmpeg not installed (apt-get install ffmpeg): no HLS stream, playlist and EPG only"
fi
echo "Provider on http://127.0.0.1:8080/playlist.m3u"
exec python3 -m http.server 8080 --bind 127.0.0.1 --directory "$out"
