package com.milerel.hiku.app

// ==================== Messages ====================
enum class MessageType { SYSTEM, DEVICE, FIRMWARE, ALERT, FEEDBACK, IDEA, WELCOME }
