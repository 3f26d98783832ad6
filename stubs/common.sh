# Sourced by stubs/launch and stubs/test: paths, the pom's version, and starting/stopping the
# stand-in server (stubs/server.py) on 127.0.0.1:443 and :80.
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(dirname "$STUBS")"
RUN="$STUBS/.run"
POM_VERSION="$(python3 -c 'import sys, xml.etree.ElementTree as ET
print(next(c.text.strip() for c in ET.parse(sys.argv[1]).getroot() if c.tag.split("}")[-1] == "version"))' "$ROOT/pom.xml")"
STARTED_SERVER=""

port_open() {
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null
}

# Starts server.py in the background unless something already listens on 127.0.0.1:443.
start_server() {
    port_open && return 0
    mkdir -p "$RUN"
    python3 "$STUBS/server.py" >"$RUN/server.log" 2>&1 &
    STARTED_SERVER=$!
    for _ in $(seq 60); do
        port_open && return 0
        if ! kill -0 "$STARTED_SERVER" 2>/dev/null; then
            cat "$RUN/server.log" >&2
            echo "stubs/server.py stopped; log: $RUN/server.log" >&2
            STARTED_SERVER=""
            return 1
        fi
        sleep 0.5
    done
    echo "stubs/server.py is not listening on 127.0.0.1:443 after 30 s; log: $RUN/server.log" >&2
    return 1
}

# Stops the server only if start_server started it.
stop_server() {
    if [ -n "$STARTED_SERVER" ]; then
        kill "$STARTED_SERVER" 2>/dev/null
        wait "$STARTED_SERVER" 2>/dev/null
        STARTED_SERVER=""
    fi
}
