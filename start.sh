#!/bin/sh
# Starts the Eclipse IDE (assembled by `mvn install` in host/target/bundles) with the three plug-ins and the
# stand-ins of stubs/ on the workspace folder WORKSPACE. Further bundle jars given after it are installed too.
# Usage: ./start.sh WORKSPACE [BUNDLE.jar ...]
set -e
[ -n "$1" ] || { echo "usage: $0 WORKSPACE [BUNDLE.jar ...]" >&2; exit 2; }
mkdir -p "$1"
workspace=$(cd "$1" && pwd)
shift
bundles=$(cd "$(dirname "$0")/host/target/bundles" && pwd)
osgi=$(ls "$bundles"/org.eclipse.osgi-*.jar)
config="$workspace/.metadata/.configuration"
mkdir -p "$config"
list=""
for jar in "$bundles"/*.jar "$@"; do
	[ "$jar" = "$osgi" ] && continue
	case $(basename "$jar") in
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start="@2:start" ;;
		org.eclipse.core.runtime-*) start="@4:start" ;;
		*) start="" ;;
	esac
	list="$list${list:+,}reference\\:file\\:$(cd "$(dirname "$jar")" && pwd)/$(basename "$jar")$start"
done
cat > "$config/config.ini" <<INI
osgi.bundles=$list
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.configuration.cascaded=false
osgi.checkConfiguration=true
INI
exec java -cp "$osgi" org.eclipse.core.runtime.adaptor.EclipseStarter -configuration "$config" -data "$workspace" \
	-application org.eclipse.ui.ide.workbench -consoleLog
