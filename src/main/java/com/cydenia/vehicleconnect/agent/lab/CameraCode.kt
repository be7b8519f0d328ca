/*
 * Lists the ways a camera frame capture can end: success, device, service, format or timeout
 * failures, and stops caused by app state, gear position or permissions. Each constant carries a
 * Portuguese label for display, and LifecycleObserverRelease passes LEFT_TAB when it cancels a
 * capture.
 */
package com.cydenia.vehicleconnect.agent.lab

enum class CameraCode(val label: String) {
    OK("Quadro recebido"),
    CAMERA_IN_USE("Câmera em uso"),
    MAX_CAMERAS_IN_USE("Limite de câmeras em uso"),
    CAMERA_DISABLED("Bloqueado pelo sistema"),
    CAMERA_DISCONNECTED("Câmera desconectada"),
    CAMERA_DEVICE("Falha no dispositivo de câmera"),
    CAMERA_SERVICE("Falha no serviço de câmera"),
    UNAVAILABLE("Indisponível"),
    UNSUPPORTED_FORMAT("Formato de captura indisponível"),
    CONFIGURATION_FAILED("Falha na configuração da câmera"),
    CAPTURE_FAILED("Falha na captura do quadro"),
    TIMEOUT("Tempo esgotado"),
    PAUSED("App saiu do primeiro plano"),
    LEFT_TAB("Saiu da aba Câmeras"),
    REVERSE("Marcha R detectada"),
    PARK_REQUIRED("Posição P indisponível"),
    PERMISSION_DENIED("Permissão de câmera negada"),
    DVR_NOT_FOUND("DVR indisponível")
}
