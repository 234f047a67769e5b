#!/usr/bin/env bash
# Stand-in for the SIMS web application's deployment. Copies conf/systemConst.xml, WEB-INF/web.xml
# and WEB-INF/classes/hibernate.properties of this directory, and the compiled sims mappings
# (target/classes/sims/hibernate/*.hbm.xml, made by `mvn compile`), into a deployment directory:
# by default /tmp/aims/sims, the sample.tomcat_directory of the AIMS web.xml. The sample session
# factory of assays.export (used by cp.DBProcessing -sims) also reads mappings from
# WEB-INF/classes/molpage/com, the older place of the sims classes; it is made here, empty.
# Usage: stubs/sims/install.sh [deployment directory]
set -eu
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
dest="${1:-/tmp/aims/sims}"
mkdir -p "$dest/conf" "$dest/WEB-INF/classes/sims/hibernate" "$dest/WEB-INF/classes/molpage/com"
cp "$here/conf/systemConst.xml" "$dest/conf/"
cp "$here/WEB-INF/web.xml" "$dest/WEB-INF/"
cp "$here/WEB-INF/classes/hibernate.properties" "$dest/WEB-INF/classes/"
cp "$root"/target/classes/sims/hibernate/*.hbm.xml "$dest/WEB-INF/classes/sims/hibernate/"
echo "SIMS stand-in installed in $dest"
