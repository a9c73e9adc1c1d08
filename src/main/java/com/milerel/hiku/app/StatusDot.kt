package com.milerel.hiku.app

// ==================== Shared State ====================
enum class StatusDot { CONNECTED, SLEEPING, SHUTDOWN, OFFLINE }
