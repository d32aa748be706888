# Host stand-in for machines with no screen and no sound card (not part of the demo itself).
# Installs and starts Debian's Xvfb (24-bit 1920x1080 screen, Mesa's software OpenGL) and PulseAudio
# with a null sink, which Java's ALSA output reaches through libasound2-plugins and which takes audio
# in real time. Source it, so that DISPLAY reaches the caller: `. stubs/headless-host.sh`.
# Running it again does no harm.
need=""
for p in xvfb libgl1-mesa-dri pulseaudio libasound2-plugins x11-utils; do
  dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi

export DISPLAY="${DISPLAY:-:99}"
if ! xdpyinfo >/dev/null 2>&1; then
  Xvfb "$DISPLAY" -screen 0 1920x1080x24 -nolisten tcp >/dev/null 2>&1 &
  for _ in $(seq 50); do xdpyinfo >/dev/null 2>&1 && break; sleep 0.2; done
fi

if ! pulseaudio --check 2>/dev/null; then
  pulseaudio -D --exit-idle-time=-1 -n --load=module-null-sink --load=module-native-protocol-unix 2>/dev/null
  for _ in $(seq 50); do pulseaudio --check 2>/dev/null && break; sleep 0.2; done
fi
