# Sourced by scripts/osgi-management-node-start.sh before it starts java. Set JAVA_OPTS here for
# extra JVM options, e.g. more memory:
#   JAVA_OPTS="-Xmx1g"
# or a spreadsheet service other than the hosted one for the machine registry of the ssh provider:
#   JAVA_OPTS="-Dcom.soltator.util.googledoc.serviceUrl=http://127.0.0.1:8089"
