# Sourced by scripts/osgi-network-node-start.sh before it starts java. Set JAVA_OPTS here for
# extra JVM options, e.g. more memory:
#   JAVA_OPTS="-Xmx1g"
