#!/usr/bin/env bash
# Starts the loader applet in its host, IcedTea-Web's javaws, with the stand-in download server
# (stubs/LaunchServer.java) serving the signed stand-in launcher on a free loopback port. The host's
# HTTP proxy setting points the loader's download host name at that server.
set -euo pipefail
cd "$(dirname "$0")"
target="$PWD/target"

# Builds the applet jar and the signed stand-in launcher (target/launcher.jar), then signs the applet.
mvn -B -q -DskipTests package
jarsigner -keystore stubs/publisher.p12 -storetype PKCS12 -storepass publisher \
	"$target/launcher-loader.jar" publisher > /dev/null

java stubs/LaunchServer.java 0 "$target/launcher.jar" > "$target/launch-server.log" 2>&1 &
server=$!
trap 'kill $server 2> /dev/null' EXIT
until grep -q '^Serving' "$target/launch-server.log"; do
	kill -0 $server 2> /dev/null || { cat "$target/launch-server.log"; exit 1; }
	sleep 0.2
done
port=$(sed -n 's/^Serving .*127\.0\.0\.1://p' "$target/launch-server.log")

mkdir -p "$target/icedtea-web"
cat > "$target/icedtea-web/deployment.properties" <<PROPERTIES
deployment.proxy.type=1
deployment.proxy.http.host=127.0.0.1
deployment.proxy.http.port=$port
PROPERTIES
cat > "$target/launcher-loader.jnlp" <<JNLP
<?xml version="1.0" encoding="UTF-8"?>
<jnlp spec="1.0+" codebase="file://$target/">
  <information><title>Launcher Loader</title><vendor>stand-in publisher</vendor></information>
  <security><all-permissions/></security>
  <resources><jar href="launcher-loader.jar" main="true"/></resources>
  <applet-desc name="Launcher Loader" main-class="net.minecraft.launcher.MinecraftLauncher" width="640" height="480"/>
</jnlp>
JNLP

XDG_CONFIG_HOME="$target" javaws -Xnofork "$target/launcher-loader.jnlp"
