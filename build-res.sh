# Runs in generate-sources (after maven-dependency-plugin copied the AARs to target/aar/{all,main}).
# 1. unpacks every AAR; its classes.jar (+ libs/*.jar) go into target/classes (test-only AARs: target/test-classes)
# 2. aapt: app res + every AAR's res -> R.java for the app and every AAR package with res, and target/resources.ap_
# 3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes
set -euo pipefail
cd "${1:-.}"
T=target FW=/usr/share/android-framework-res/framework-res.apk
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
command -v aapt >/dev/null && [ -f $FW ] || { echo "missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=() pkgs=() assets=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
for aar in $T/aar/all/*.aar; do
  n=$(basename "$aar" .aar); x=$T/aar-x/$n
  unzip -qo "$aar" -d "$x"
  out=$T/classes; [ -e "$T/aar/main/$n.aar" ] || out=$T/test-classes
  for j in "$x"/classes.jar "$x"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  if [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
    # aapt v1 rejects aapt2-isms found in AARs: <id name=".."/> and format= on android: attrs in styleables (values),
    # and @id/ references to ids declared further down (layouts)
    find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g;
      s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    find "$x/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$x/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$x/assets" ] && assets+=(-A "$x/assets")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
  "${assets[@]}" -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOC
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
EOC
