#!/usr/bin/env bash
# Stand-ins for the outside servers of OntoFuse, started on this machine only (not OntoFuse itself):
# - the real RDF4J Server (war from Maven Central, run by jetty-runner) in place of the Sesame server
#   and of every SPARQL endpoint, at http://localhost:8080/rdf4j-server, with the memory-store
#   repositories SWICICO2 and AOA;
# - Debian's MariaDB in place of MySQL, with the instagram schema loaded and root@localhost allowed
#   over TCP with the password that OntoFuse names in dbPassword.
# Idempotent: what already runs is kept. `stubs/servers.sh stop` ends the RDF4J Server it started.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
server=http://localhost:8080/rdf4j-server
pidfile=$dir/rdf4j-server.pid

if [ "${1:-}" = stop ]; then
	if [ -f $pidfile ]; then kill "$(cat $pidfile)" 2>/dev/null || true; rm -f $pidfile; fi
	exit 0
fi
mkdir -p $dir

# RDF4J Server
if ! curl -sf $server/protocol >/dev/null; then
	for artifact in org.eclipse.rdf4j:rdf4j-http-server:3.7.7:war org.eclipse.jetty:jetty-runner:9.4.57.v20241219; do
		mvn -B -q dependency:copy -Dartifact=$artifact -DoutputDirectory=$dir -Dmdep.stripVersion=true
	done
	nohup java -Dorg.eclipse.rdf4j.appdata.basedir="$PWD/$dir/rdf4j-data" -jar $dir/jetty-runner.jar \
		--port 8080 --path /rdf4j-server $dir/rdf4j-http-server.war >$dir/rdf4j-server.log 2>&1 &
	echo $! >$pidfile
	for _ in $(seq 120); do curl -sf $server/protocol >/dev/null && break; sleep 1; done
	curl -sf $server/protocol >/dev/null || { cat $dir/rdf4j-server.log; exit 1; }
fi
for id in SWICICO2 AOA; do
	curl -sf $server/repositories/$id/size >/dev/null || curl -sf -X PUT -H 'Content-Type: text/turtle' --data-binary "
		@prefix rep: <http://www.openrdf.org/config/repository#> .
		@prefix sr: <http://www.openrdf.org/config/repository/sail#> .
		@prefix sail: <http://www.openrdf.org/config/sail#> .
		[] a rep:Repository; rep:repositoryID \"$id\"; rep:repositoryImpl [ rep:repositoryType \"openrdf:SailRepository\";
			sr:sailImpl [ sail:sailType \"openrdf:MemoryStore\" ] ] ." $server/repositories/$id
done

# MariaDB
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
password=$(sed -n 's/^\s*String dbPassword = "\(.*\)";/\1/p' src/main/java/ch/sysatec/ontoFuse/OntoFuse.java)
mariadb -e "ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('$password') OR unix_socket"
mariadb <src/main/resources/instagram.sql
