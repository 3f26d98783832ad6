#!/usr/bin/env python3
"""Stand-in for the launcher's download servers and the sign-in service, for local runs and tests.

On start it generates a document tree under stubs/.run/www/ (feeds, packs, mods, servers, news,
libraries, natives, the release with the built launcher jar) and a self-signed certificate plus a
Java trust store (stubs/.run/truststore.jks, password "changeit") for every name in stubs/hosts.
It then serves that tree for every host on 127.0.0.1 port 443 (TLS) and port 80, answers
POST /authenticate like the sign-in service, and writes its pid to stubs/.run/server.pid.
Python 3 standard library only; needs openssl, keytool and javac on the PATH.
"""
import hashlib
import io
import json
import lzma
import mimetypes
import os
import posixpath
import re
import secrets
import shutil
import signal
import socket
import ssl
import struct
import subprocess
import sys
import threading
import time
import urllib.parse
import xml.etree.ElementTree as ET
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

STUBS = Path(__file__).resolve().parent
ROOT = STUBS.parent
RUN = STUBS / ".run"
WWW = RUN / "www"
CERT = RUN / "cert.pem"
KEY = RUN / "key.pem"
TRUSTSTORE = RUN / "truststore.jks"

DL = "https://downloads.example/"
VL4 = "https://vl4.modpacks.example/"


# ---------------------------------------------------------------- fixture helpers

def md5(data):
    return hashlib.md5(data).hexdigest().upper()


def put(path, data):
    """Writes bytes (or text) to www/<path> and returns the MD5 of the bytes written."""
    if isinstance(data, str):
        data = data.encode("utf-8")
    target = WWW / path
    target.parent.mkdir(parents=True, exist_ok=True)
    target.write_bytes(data)
    return md5(data)


def make_zip(files):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as zf:
        for name, content in files.items():
            zf.writestr(zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0)), content, zipfile.ZIP_DEFLATED)
    return buf.getvalue()


_colour = [0]


def png(width, height):
    """A solid-colour PNG; each call picks the next colour."""
    _colour[0] += 1
    n = _colour[0]
    rgb = bytes(((n * 67) % 256, (n * 139 + 40) % 256, (n * 29 + 90) % 256))
    raw = (b"\x00" + rgb * width) * height

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw))
            + chunk(b"IEND", b""))


def xml(value):
    """XStream XML of maps (dict), lists and strings."""
    if isinstance(value, dict):
        if not value:
            return "<map/>"
        return "<map>" + "".join("<entry>%s%s</entry>" % (xml(k), xml(v)) for k, v in value.items()) + "</map>"
    if isinstance(value, list):
        return "<list>" + "".join(xml(v) for v in value) + "</list>"
    text = str(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    return "<string>%s</string>" % text


def feed(path, value):
    return put(path, lzma.compress(xml(value).encode("utf-8"), format=lzma.FORMAT_ALONE))


# ---------------------------------------------------------------- versions, cert, game

def pom_version():
    root = ET.parse(ROOT / "pom.xml").getroot()
    for child in root:
        if child.tag.split("}")[-1] == "version":
            return child.text.strip()
    raise SystemExit("no <version> in pom.xml")


def release_of(version):
    parts = version.split(".")
    parts[-1] = str(int(parts[-1]) + 1)
    return ".".join(parts)


def host_names():
    names = []
    for line in (STUBS / "hosts").read_text().splitlines():
        fields = line.split()
        if len(fields) >= 2 and not fields[0].startswith("#"):
            names.extend(fields[1:])
    return names


def ensure_cert():
    if not (CERT.exists() and KEY.exists()):
        san = ",".join("DNS:" + name for name in host_names())
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", str(KEY), "-out", str(CERT), "-subj", "/CN=downloads.example",
                        "-addext", "subjectAltName=" + san],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        if TRUSTSTORE.exists():
            TRUSTSTORE.unlink()
    if not TRUSTSTORE.exists():
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "voidlauncher-stub",
                        "-file", str(CERT), "-keystore", str(TRUSTSTORE), "-storetype", "JKS",
                        "-storepass", "changeit"],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def game_jar():
    """Compiles the game stand-in and returns the bytes of minecraft.jar."""
    source = STUBS / "game" / "net" / "minecraft" / "launchwrapper" / "Launch.java"
    classes = RUN / "game"
    compiled = classes / "net" / "minecraft" / "launchwrapper" / "Launch.class"
    if not compiled.exists() or compiled.stat().st_mtime < source.stat().st_mtime:
        subprocess.run(["javac", "--release", "8", "-d", str(classes), str(source)], check=True)
    jar = make_zip({"net/minecraft/launchwrapper/Launch.class": compiled.read_bytes()})
    (classes / "minecraft.jar").write_bytes(jar)
    return jar


# ---------------------------------------------------------------- the document tree

def build_tree():
    version = pom_version()
    release = release_of(version)
    if WWW.exists():
        shutil.rmtree(WWW)
    WWW.mkdir(parents=True)
    minecraft = game_jar()

    # Modpacks
    packs = {}
    cool = put("Modpacks/VoidCraft/mods/CoolMod.jar", make_zip({"coolmod.txt": "CoolMod for Void Craft\n"}))
    lib = put("Modpacks/VoidCraft/mods/LibMod.jar", make_zip({"libmod.txt": "LibMod for Void Craft\n"}))
    configs = put("Modpacks/VoidCraft/configs.zip",
                  make_zip({"config/voidcraft.cfg": "# Void Craft settings\nspawnVoid=true\nvoidDepth=64\n"}))
    for key, name, description, pack_version, minor, changelog, mods in [
            ("VoidCraft", "Void Craft", "A starter pack with two mods", "1v1.0", "3",
             ["- Added CoolMod", "- Added LibMod", "- Fixed the start menu"],
             {"CoolMod": {"Description": "A cool mod", "URL": DL + "Modpacks/VoidCraft/mods/CoolMod.jar", "MD5": cool},
              "LibMod": {"Description": "A library mod", "URL": DL + "Modpacks/VoidCraft/mods/LibMod.jar", "MD5": lib},
              "CONFIGS": {"URL": "Modpacks/VoidCraft/configs.zip", "MD5": configs}}),
            ("SkyVoid", "Sky Void", "Skyblock on the void", "1v2.1", "1",
             ["- First beta island", "- Fixed falling into the void"], {})]:
        base = "Modpacks/%s/" % key
        zip_md5 = put(base + key + ".zip", make_zip({"bin/minecraft.jar": minecraft,
                                                     "options.txt": "lastServer:%s\n" % key}))
        put(base + "version.txt", "\n".join([minor] + changelog) + "\n")
        put(base + "Image.png", png(318, 150))
        put(base + "TileImage.png", png(230, 150))
        packs[key] = {"DisplayName": name, "Description": description, "Version": pack_version,
                      "MinecraftVersion": "v1.7.10", "URL": DL + base + key + ".zip", "MD5": zip_md5,
                      "Image": DL + base + "Image.png", "Mods": mods}
    feed("Modpacks/voidlauncher.xml.lzma", packs)

    # Mods
    core = {}
    for name, text, description in [
            ("CoolMod", "Cool things\n",
             "Name:CoolMod%nDescription:Adds cool things%nAuthor:Void Team%nWebsite:https-//example.org/coolmod%nRequires:LibMod"),
            ("LibMod", "Shared library code\n",
             "Name:LibMod%nDescription:Shared library code%nAuthor:Void Team%nWebsite:https-//example.org/libmod"),
            ("ClashMod", "Clashes with CoolMod\n",
             "Name:ClashMod%nDescription:Clashes with CoolMod%nAuthor:Someone%nWebsite:https-//example.org/clashmod%nIncompatible:CoolMod")]:
        jar_md5 = put("Mods/v1.7.10/%s.jar" % name, make_zip({name.lower() + ".txt": text}))
        core[name] = {"Description": description, "URL": "v1.7.10/%s.jar" % name, "MD5": jar_md5}
    base_md5 = put("Mods/v1.7.10/base.zip", make_zip({"bin/minecraft.jar": minecraft,
                                                      "bin/lib/forge-1.7.10.jar": make_zip({"forge.txt": "Forge\n"})}))
    feed("Mods/voidlauncher.xml.lzma", {"1v1.7.10": {"URL": "v1.7.10/base.zip", "MD5": base_md5,
                                                     "Mods": {"Core": core}}})

    # Servers
    for folder, motd in [("VoidCraft", "motd=Void Craft\n"), ("SkyVoid", "motd=Sky Void Creative\n")]:
        put("Servers/%s/server.zip" % folder, make_zip({"server.properties": motd}))
        put("Servers/%s/Image.png" % folder, png(64, 64))
    feed("Servers/voidlauncher.xml.lzma", {"Main": {"Servers": {"List": {
        "voidcraft": {"URL": "VoidCraft/server.zip",
                      "Description": "Name:Void Craft Server%nIP:play.voidcraft.example%n"
                                     "Description:The official Void Craft server%nid:VoidCraft"},
        "sky": {"URL": "SkyVoid/server.zip",
                "Description": "Name:Sky Void Creative%nIP:sky.voidcraft.example%n"
                               "Description:Work in progress creative world%nflags:WIP%nnodownload:true"}}}}})

    # News
    now = int(time.time())
    put("News/cat-modpack.png", png(252, 60))
    put("News/cat-launcher.png", png(252, 60))
    put("News/launcher.png", png(252, 60))
    modpack_cat = {"title": "Modpack", "image": DL + "News/cat-modpack.png"}
    launcher_cat = {"title": "Launcher", "image": DL + "News/cat-launcher.png"}
    items = []
    for n, (title, article, age, modpack, category) in enumerate([
            ("Void Craft 1.0 released", "<p>Void Craft 1.0 is out, with CoolMod and LibMod.</p>", 2 * 3600,
             {"title": "Void Craft", "imageurl": DL + "Modpacks/VoidCraft/Image.png"}, modpack_cat),
            ("Sky Void enters beta", "<p>Sky Void is now in beta. Try the first island.</p>", 3 * 86400,
             {"title": "Sky Void", "imageurl": DL + "Modpacks/SkyVoid/Image.png"}, modpack_cat),
            ("Launcher update " + release, "<p>VoidLauncher %s installs packs faster.</p>" % release, 21 * 86400,
             {"title": "VoidLauncher", "imageurl": DL + "News/launcher.png"}, launcher_cat)], start=1):
        put("News/%d.png" % n, png(720, 200))
        put("News/%d.html" % n, "<html><head><title>%s</title></head><body><h1>%s</h1>%s</body></html>\n"
            % (title, title, article))
        items.append({"title": title, "link": DL + "News/%d.html" % n, "article": article,
                      "image": DL + "News/%d.png" % n, "timestamp": str(now - age),
                      "modpack": modpack, "category": category})
    feed("News/voidlauncher.xml.lzma", items)

    # Libraries and natives
    links = []
    for name in ["launchwrapper-1.12.jar", "guava-17.0.jar"]:
        lib_md5 = put("libraries/v1.7.10/files/" + name, make_zip({name[:-4] + ".txt": name + "\n"}))
        links += [VL4 + "libraries/v1.7.10/files/" + name, lib_md5]
    put("libraries/v1.7.10/Links.txt", "\n".join(links) + "\n")
    for os_name, native in [("linux", "liblwjgl.so"), ("win", "lwjgl.dll"), ("osx", "liblwjgl.jnilib")]:
        base = "libraries/v1.7.10/natives/%s/" % os_name
        zip_md5 = put(base + "natives-%s.zip" % os_name, make_zip({native: b"\x7fNATIVE " + native.encode()}))
        put(base + "Links.txt", "%snatives-%s.zip\n%s\n" % (VL4 + base, os_name, zip_md5))

    # Launcher release
    put("releases/jarversion", "VoidLauncher%s.jar\nFaster pack installs: New news view: Fixed settings import\n"
        % release)
    built = ROOT / "target" / ("VoidLauncher%s.jar" % version)
    if built.exists():
        put("releases/VoidLauncher%s.jar" % release, built.read_bytes())
    else:
        print("warning: %s is missing; the release jar is not served" % built, file=sys.stderr)
    log4j = ('<?xml version="1.0" encoding="UTF-8"?>\n'
             '<Configuration status="WARN">\n'
             '  <Appenders>\n'
             '    <Console name="Console" target="SYSTEM_OUT">\n'
             '      <PatternLayout pattern="[%d{HH:mm:ss}] [%t/%level]: %msg%n"/>\n'
             '    </Console>\n'
             '  </Appenders>\n'
             '  <Loggers>\n'
             '    <Root level="info">\n'
             '      <AppenderRef ref="Console"/>\n'
             '    </Root>\n'
             '  </Loggers>\n'
             '</Configuration>\n')
    put("releases/log4j2_17-111.xml", log4j)
    put("releases/log4j2_112-116.xml", log4j)
    return version, release


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    server_version = "VoidStub/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if self.headers else "-", fmt % args))

    def local_file(self):
        path = posixpath.normpath(urllib.parse.unquote(urllib.parse.urlsplit(self.path).path))
        target = (WWW / path.lstrip("/")).resolve()
        if WWW.resolve() not in target.parents or not target.is_file():
            return None
        return target

    def send_body(self, code, body, content_type, extra=()):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in extra:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        target = self.local_file()
        if target is None:
            self.send_body(404, b"Not found\n", "text/plain")
            return
        data = target.read_bytes()
        content_type = mimetypes.guess_type(target.name)[0] or "application/octet-stream"
        match = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", "").strip())
        if match:
            start = int(match.group(1))
            if start >= len(data):
                self.send_body(416, b"", content_type, [("Content-Range", "bytes */%d" % len(data))])
            else:
                self.send_body(206, data[start:], content_type,
                               [("Content-Range", "bytes %d-%d/%d" % (start, len(data) - 1, len(data)))])
            return
        self.send_body(200, data, content_type)

    do_HEAD = do_GET

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0") or 0)
        raw = self.rfile.read(length)
        if urllib.parse.urlsplit(self.path).path != "/authenticate":
            self.send_body(404, b"Not found\n", "text/plain")
            return
        try:
            request = json.loads(raw.decode("utf-8"))
        except ValueError:
            request = {}
        username = str(request.get("username") or "")
        password = request.get("password") or ""
        if password:
            answer = {"accessToken": secrets.token_hex(16),
                      "selectedProfile": {"id": hashlib.md5(username.encode("utf-8")).hexdigest(),
                                          "name": username}}
            code = 200
        else:
            answer = {"error": "ForbiddenOperationException",
                      "errorMessage": "Invalid credentials. Invalid username or password."}
            code = 403
        self.send_body(code, json.dumps(answer).encode("utf-8"), "application/json")


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        error = sys.exc_info()[1]
        if isinstance(error, (ssl.SSLError, ConnectionError, socket.timeout)):
            return
        super().handle_error(request, client_address)


class TLSServer(Server):
    context = None

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the request's own thread.
        request.settimeout(30)
        with self.context.wrap_socket(request, server_side=True) as tls:
            self.RequestHandlerClass(tls, client_address, self)


def main():
    RUN.mkdir(parents=True, exist_ok=True)
    ensure_cert()
    version, release = build_tree()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(str(CERT), str(KEY))
    plain = Server(("127.0.0.1", 80), Handler)
    TLSServer.context = context
    tls = TLSServer(("127.0.0.1", 443), Handler)
    pid_file = RUN / "server.pid"
    pid_file.write_text("%d\n" % os.getpid())
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print("stand-in server (pom %s, release %s) on 127.0.0.1:443 and :80, pid %d"
          % (version, release, os.getpid()), flush=True)
    try:
        tls.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        if pid_file.exists() and pid_file.read_text().strip() == str(os.getpid()):
            pid_file.unlink()


if __name__ == "__main__":
    main()
