#!/usr/bin/env bash
# Pins every resource that res/ defines to the id that R.java gives it, so that the first commit's
# R class stays the app's R: writes values/ids.xml (every R.id) and values/public.xml into RES.
# Usage: public-ids.sh R.java RES
set -eu
rjava=$1 res=$2
defined=$(mktemp)
# file resources: type from the folder (qualifiers dropped), name from the file
for f in "$res"/*/*; do
    dir=$(basename "$(dirname "$f")"); type=${dir%%-*}; name=$(basename "$f"); name=${name%%.*}
    [ "$type" = values ] || echo "$type $name"
done >> "$defined"
# value resources: <string name=..>, <color ..>, <style ..>, <string-array ..>, <item type=.. name=..>
cat "$res"/values*/*.xml 2>/dev/null |
    grep -oE '<(string|color|dimen|style|attr|string-array|integer-array|array|drawable|bool|integer|item type="[a-z]+")( [a-z:]+="[^"]*")* ?name="[^"]+"' |
    sed -E 's/^<item type="([a-z]+)".*name="([^"]+)"$/\1 \2/; s/^<([a-z-]+)[^"]*( [a-z:]+="[^"]*")* ?name="([^"]+)"$/\1 \3/' |
    sed -E 's/^(string|integer)-array /array /' >> "$defined"
awk -v out="$res/values/public.xml" -v ids="$res/values/ids.xml" '
    FNR == NR { key = $2; gsub(/\./, "_", key); have[$1 " " key] = $2; next }
    /static final class [a-z]+ / { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
    type != "styleable" && /public static final int [A-Za-z0-9_]+ = [0-9]+;/ {
        name = $5; value = $7; sub(/;/, "", value)
        if (type == "id") print "    <item type=\"id\" name=\"" name "\"/>" > ids
        else if ((type " " name) in have) name = have[type " " name]
        else next
        printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, value > out
    }
    BEGIN { print "<resources>" > out; print "<resources>" > ids }
    END { print "</resources>" > out; print "</resources>" > ids }
' "$defined" "$rjava"
rm -f "$defined"
