#!/usr/bin/env bash
# Starts BeltaRex: beltarex.sh [options] dump_file [report_html_file]
# Arguments of the form -J<JVM flag> go to the JVM without the -J; all others go to
# com.beltarex.Main unchanged and in order. Build first with: mvn -B package
dir=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
jvm_flags=()
args=()
for arg in "$@"; do
  case "$arg" in
    -J*) jvm_flags+=("${arg#-J}") ;;
    *) args+=("$arg") ;;
  esac
done
exec java "${jvm_flags[@]}" -cp "$dir/target/beltarex.jar:$dir/target/lib/*" com.beltarex.Main "${args[@]}"
