#!/bin/sh
exec java -cp "$(dirname "$0")/target/classes:$(dirname "$0")/target/lib/*" com.renretor.ldapimport.ImportRunner "$@"
