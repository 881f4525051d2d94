#!/usr/bin/env bash
# The local SonarQube 9.9 that stands in for SonarCloud: "start" installs it under target/ (through
# Maven), starts it as a plain user on localhost:9000 or reuses one that is up, writes a token to
# target/sonarqube/token and analyses the sample project twice; "stop" ends the server it started.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
VERSION=9.9.0.65466
WORK=$ROOT/target/sonarqube
SQ_HOME=$WORK/sonarqube-$VERSION
URL=${SONARQUBE_URL:-http://localhost:9000}
SQ_USER=sonarqube
SAMPLE=$ROOT/src/test/sample-project
SAMPLE_KEY=sample-project
SCANNER=org.sonarsource.scanner.maven:sonar-maven-plugin:3.9.1.2184:sonar

status() { curl -s "$URL/api/system/status" 2>/dev/null || true; }

wait_up() {
  for _ in $(seq 1 200); do
    status | grep -q '"status":"UP"' && return 0
    sleep 3
  done
  echo "SonarQube did not come up" >&2
  tail -50 "$SQ_HOME/logs/"*.log >&2 || true
  return 1
}

# Waits until the server has no pending or running background task
wait_tasks() {
  for _ in $(seq 1 120); do
    if curl -s -u "$TOKEN:" "$URL/api/ce/activity_status" | grep -q '"pending":0,"failing":[0-9]*,"inProgress":0'; then
      return 0
    fi
    sleep 2
  done
  echo "SonarQube background task did not finish" >&2
  return 1
}

analyses() {
  curl -s -u "$TOKEN:" "$URL/api/project_analyses/search?project=$SAMPLE_KEY" \
    | grep -o '"total":[0-9]*' | cut -d: -f2 || echo 0
}

start() {
  mkdir -p "$WORK"
  if ! status | grep -q '"status":"UP"'; then
    if [ ! -d "$SQ_HOME" ]; then
      mvn -q -B dependency:copy -Dartifact=org.sonarsource.sonarqube:sonar-application:$VERSION:zip \
        -DoutputDirectory="$WORK"
      unzip -q "$WORK/sonar-application-$VERSION.zip" -d "$WORK"
    fi
    if [ "$(id -u)" = 0 ]; then
      # Its Elasticsearch refuses to run as root
      id "$SQ_USER" >/dev/null 2>&1 || useradd -r -M -s /bin/bash "$SQ_USER"
      chown -R "$SQ_USER" "$SQ_HOME"
      # The server's user must be able to reach its folder
      local dir=$WORK
      while [ "$dir" != / ]; do chmod o+x "$dir"; dir=$(dirname "$dir"); done
      su "$SQ_USER" -s /bin/bash -c "cd '$SQ_HOME' && nohup java -jar lib/sonar-application-$VERSION.jar > logs/console.log 2>&1 & echo \$! > '$SQ_HOME/temp-pid'"
    else
      (cd "$SQ_HOME" && nohup java -jar "lib/sonar-application-$VERSION.jar" > logs/console.log 2>&1 & echo $! > "$SQ_HOME/temp-pid")
    fi
    cp "$SQ_HOME/temp-pid" "$WORK/pid"
    wait_up
  fi
  TOKEN=$(curl -sf -u admin:admin -X POST "$URL/api/user_tokens/generate?name=report-$(date +%s%N)" \
    | sed 's/.*"token":"\([^"]*\)".*/\1/')
  echo "$TOKEN" > "$WORK/token"
  local count
  count=$(analyses)
  while [ "${count:-0}" -lt 2 ]; do
    mvn -q -B -f "$SAMPLE/pom.xml" compile "$SCANNER" -Dsonar.host.url="$URL" -Dsonar.login="$TOKEN" \
      -Dsonar.projectKey=$SAMPLE_KEY -Dsonar.scm.disabled=true -Dsonar.projectDate="$(date -d "-$((2 - count)) day" +%Y-%m-%d)"
    wait_tasks
    count=$((count + 1))
  done
  echo "SonarQube is up at $URL; token in $WORK/token"
}

stop() {
  if [ -f "$WORK/pid" ]; then
    kill "$(cat "$WORK/pid")" 2>/dev/null || true
    pkill -f "sonar-application-$VERSION.jar" 2>/dev/null || true
    pkill -f "$SQ_HOME" 2>/dev/null || true
    rm -f "$WORK/pid"
  fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
