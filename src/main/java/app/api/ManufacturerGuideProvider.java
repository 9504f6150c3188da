/*
 * Picks a background-settings guide for the device by matching Build.MANUFACTURER, lowercased,
 * against a fixed set of makers, and falls back to a generic guide for any other value. Only the
 * Xiaomi/Redmi branch attaches a settings Intent, addressed to this app's own package. Every other
 * branch passes null for it, so callers get a fresh guide per call with text steps only.
 */
package app.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class ManufacturerGuideProvider {
    public static final ManufacturerGuideProvider INSTANCE = new ManufacturerGuideProvider();

    public final ManufacturerGuide getGuide(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The package name is read up front but used only by the Xiaomi/Redmi branch.
        String packageName = context.getPackageName();
        String manufacturer = Build.MANUFACTURER;
        Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
        // Locale.ROOT keeps the result independent of the device language. For example, a Turkish
        // locale would lowercase "I" to a dotless i and break a match.
        String lowerCaseManufacturer = manufacturer.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCaseManufacturer, "toLowerCase(...)");
        // Matching is exact after lowercasing. "HONOR" becomes "honor" and matches, while a value
        // with extra words, such as "samsung electronics", falls through to the default guide.
        switch (lowerCaseManufacturer) {
            case "huawei":
            case "honor":
                return new ManufacturerGuide("Huawei/Honor", "보호된 앱 및 절전 설정", CollectionsKt.listOf(new String[]{"설정 > 배터리 > 앱 실행", "콜백PRO > 수동으로 관리", "모든 옵션 켜기 (자동 실행, 2차 실행, 백그라운드 실행)"}), null);
            case "samsung":
                return new ManufacturerGuide("Samsung", "절전 모드 예외 설정", CollectionsKt.listOf(new String[]{"설정 > 배터리 및 디바이스 케어", "배터리 > 백그라운드 사용 제한", "사용 안 함으로 변경된 앱 > 앱 선택", "절전 모드 > 예외 추가"}), null);
            case "xiaomi":
            case "redmi":
                List steps = CollectionsKt.listOf(new String[]{"설정 > 앱 > 앱 관리 > 콜백PRO", "자동 시작: 켜기", "배터리 절약: 제한 없음", "백그라운드 활동: 제한 없음"});
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                // The extra carries this app's package name so the permission editor opens on this
                // app's entry.
                intent.putExtra("extra_pkgname", packageName);
                return new ManufacturerGuide("Xiaomi/Redmi", "자동 시작 및 배터리 절약 설정", steps, intent);
            case "oneplus":
                return new ManufacturerGuide("OnePlus", "배터리 최적화 해제", CollectionsKt.listOf(new String[]{"설정 > 배터리 > 배터리 최적화", "콜백PRO > 최적화 안 함", "설정 > 앱 > 특별한 액세스 > 배터리 최적화 > 콜백PRO > 허용 안 함"}), null);
            case "oppo":
                return new ManufacturerGuide("Oppo", "백그라운드 동결 해제", CollectionsKt.listOf(new String[]{"설정 > 배터리 > 앱 배터리 관리", "콜백PRO > 백그라운드 동결 끄기", "설정 > 앱 > 앱 관리 > 자동 시작 허용"}), null);
            case "vivo":
                return new ManufacturerGuide("Vivo", "고성능 모드 및 자동 시작", CollectionsKt.listOf(new String[]{"설정 > 배터리 > 백그라운드 에너지 소비 관리", "콜백PRO > 고성능 모드", "설정 > 앱 및 알림 > 자동 시작 켜기"}), null);
            default:
                // Any unmatched maker, including an empty string, gets this generic guide with no
                // settings Intent.
                return new ManufacturerGuide("기타", "백그라운드 실행 허용", CollectionsKt.listOf(new String[]{"설정 > 앱 > 콜백PRO", "배터리 최적화 예외 추가", "백그라운드 데이터 사용 허용"}), null);
        }
    }
}
