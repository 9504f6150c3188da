package com.alredor.callbackpro

/**
 * warmUpService를 기본 인자로 호출하고 그 결과를 반환
 */
suspend fun serviceWarmup(service: CallbackService) =
    CallbackService.warmUpService(service)
