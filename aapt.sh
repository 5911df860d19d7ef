# Run by Maven in generate-sources: unpacks the AARs copied to target/aar into target/classes,
# then makes R and target/resources.ap_ with Debian's aapt (see ../shared/android-build.md).
set -e
res=() packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p target/r-src
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/r-src --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
javac -nowarn -encoding UTF-8 --release 8 -d target/classes $(find target/r-src -name R.java)
