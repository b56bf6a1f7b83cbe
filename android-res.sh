#!/usr/bin/env bash
# AAR を展開してクラスを target/classes（テスト用は target/test-classes）へ置き、
# Debian の aapt でアプリと各ライブラリの R とリソースファイル target/resources.ap_ を作る。
set -eu
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res="" pkgs=""
for a in $T/aars/*.aar $T/aars-test/*.aar; do
	[ -f "$a" ] || continue
	d=$T/aar/$(basename "$a" .aar)
	mkdir -p "$d" && unzip -qo "$a" -d "$d"
	out=$T/classes
	case "$a" in $T/aars-test/*) out=$T/test-classes ;; esac
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qn "$j" -d "$out" -x 'META-INF/*'
	done
	[ "$out" = $T/classes ] || continue
	if [ -d "$d/res" ]; then
		# Debian の aapt は <id name="x"/> を読めない
		find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
		res="$res -S $d/res"
	fi
	pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
	--extra-packages "$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd:)" \
	-J $T/generated-sources/r -F $T/resources.ap_
