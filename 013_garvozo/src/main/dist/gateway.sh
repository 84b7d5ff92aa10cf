#!/bin/sh
# Stands in for the service wrapper that the gateway runs under: starts the gateway from this
# install directory, and starts it again when it exits with code 2 (the restart that the control
# utility asks for, GcuInterface.restartJvm). Stop it with Ctrl-C or by killing this script.
cd "$(dirname "$0")" || exit 1
while :; do
    "${JAVA_HOME:+$JAVA_HOME/bin/}java" $GATEWAY_JAVA_OPTS -cp "lib/core/gateway/*" \
        com.garvozo.ignition.gateway.IgnitionGateway "$@"
    rc=$?
    [ "$rc" -eq 2 ] || exit "$rc"
done
