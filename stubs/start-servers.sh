#!/usr/bin/env bash
# Starts, in the background on localhost, the stand-ins for the hosts that elnelor and solsalia reach:
#   Apache FtpServer (org.apache.ftpserver:ftpserver-core), port 21, user aims/aims, home /tmp/aims/ftproot/aims
#     configuration: stubs/ftpserver/ftpd.xml, stubs/ftpserver/users.properties
#   GreenMail standalone (com.icegreen:greenmail-standalone), SMTP port 3025, POP3 port 3110, any user
#     configuration: stubs/greenmail/greenmail.args
# and makes the directories and the key that the settings (conf/*/*.xml) name.
# Jars come from Maven Central into /tmp/aims/lib; logs and pids go to /tmp/aims/run.
# Stop: kill $(cat /tmp/aims/run/ftpserver.pid) $(cat /tmp/aims/run/greenmail.pid)
set -eu
cd "$(dirname "$0")"
LIB=/tmp/aims/lib
RUN=/tmp/aims/run
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.6.1
FTPSERVER_JARS="org.apache.ftpserver:ftpserver-core:1.2.0 org.apache.ftpserver:ftplet-api:1.2.0
  org.apache.mina:mina-core:2.1.6 org.slf4j:slf4j-api:1.7.36 org.slf4j:slf4j-simple:1.7.36
  org.slf4j:jcl-over-slf4j:1.7.36 org.springframework:spring-context:2.5.5
  org.springframework:spring-beans:2.5.5 org.springframework:spring-core:2.5.5 aopalliance:aopalliance:1.0"
GREENMAIL_JAR=com.icegreen:greenmail-standalone:2.1.3

mkdir -p "$LIB/ftpserver" "$LIB/greenmail" "$RUN" /tmp/aims/ftproot/aims /tmp/aims/work /tmp/aims/copy
bash egacrypt/make-key.sh >/dev/null

fetch() {  # fetch <lib folder> <group:artifact:version>...
  local dir=$1; shift
  for a in "$@"; do
    local name; name=$(echo "$a" | awk -F: '{print $2 "-" $3 ".jar"}')
    [ -f "$LIB/$dir/$name" ] && continue
    mvn -B "$DEP:copy" -Dartifact="$a" -DoutputDirectory="$LIB/$dir" >"$RUN/mvn.log" 2>&1 \
      || { cat "$RUN/mvn.log" >&2; exit 1; }
  done
}

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() {  # wait_for <port> <name>
  for i in $(seq 1 60); do
    listening "$1" && { echo "$2 listening on localhost:$1"; return 0; }
    sleep 0.5
  done
  echo "$2 did not start; see $RUN/$2.log" >&2
  return 1
}

fetch ftpserver $FTPSERVER_JARS
fetch greenmail $GREENMAIL_JAR

if listening 21; then
  echo "port 21 already in use: FTP server taken as running"
else
  cd ftpserver
  setsid nohup java -cp "$LIB/ftpserver/*" org.apache.ftpserver.main.CommandLine ftpd.xml \
    >"$RUN/ftpserver.log" 2>&1 </dev/null & echo $! >"$RUN/ftpserver.pid"
  cd ..
  wait_for 21 ftpserver
fi

if listening 3025; then
  echo "port 3025 already in use: SMTP server taken as running"
else
  setsid nohup java @greenmail/greenmail.args -jar "$LIB/greenmail/greenmail-standalone-2.1.3.jar" \
    >"$RUN/greenmail.log" 2>&1 </dev/null & echo $! >"$RUN/greenmail.pid"
  wait_for 3025 greenmail
fi
