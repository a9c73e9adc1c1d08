package com.milerel.hiku.app.ui.screens

import androidx.compose.ui.graphics.Color

// Palette of sheet colors
internal val sheetColors = listOf(
    Color(0xFF6366F1), // indigo
    Color(0xFFE53E3E), // red
    Color(0xFF8B5CF6), // violet
    Color(0xFF3B82F6), // blue
    Color(0xFF10B981), // emerald
    Color(0xFFF59E0B), // amber
    Color(0xFFEC4899), // pink
    Color(0xFF06B6D4), // cyan
    Color(0xFF84CC16), // lime
    Color(0xFF14B8A6), // teal
    Color(0xFFD946EF), // fuchsia
    Color(0xFF6366F1), // indigo
    Color(0xFFEAB308), // yellow
    Color(0xFFF43F5E), // rose
    Color(0xFF0EA5E9), // sky
    Color(0xFFA78BFA), // light violet
    Color(0xFFE53E3E), // red
    Color(0xFFF97316), // orange
    Color(0xFF22C55E), // green
    Color(0xFF8B5CF6), // violet
    Color(0xFF3B82F6), // blue
    Color(0xFFEC4899), // pink
    Color(0xFF6366F1), // indigo
    Color(0xFFF43F5E), // rose
    Color(0xFF14B8A6), // teal
    Color(0xFFD946EF), // fuchsia
    Color(0xFF0EA5E9), // sky
    Color(0xFFEAB308), // yellow
    Color(0xFF10B981), // emerald
    Color(0xFF8B5CF6), // violet
    Color(0xFFE53E3E), // red
    Color(0xFF7C3AED), // dark violet
    Color(0xFF0891B2), // dark cyan
    Color(0xFFDB2777), // dark pink
    Color(0xFF059669), // dark emerald
    Color(0xFFDC2626), // dark red
    Color(0xFF7C3AED), // dark violet
    Color(0xFFF97316), // orange
    Color(0xFFA855F7), // purple
    Color(0xFFEF4444), // light red
    Color(0xFFFF6B35), // orange red
    Color(0xFF60A5FA), // light blue
    Color(0xFF818CF8), // light indigo
    Color(0xFF34D399), // light emerald
    Color(0xFFF472B6), // light pink
    Color(0xFF38BDF8), // light sky
    Color(0xFFFBBF24), // light amber
    Color(0xFFFF7043), // deep orange
    Color(0xFFFFB347), // pastel orange
    Color(0xFF7C3AED), // dark violet
    Color(0xFF06B6D4), // cyan
    Color(0xFFEC4899), // pink
    Color(0xFF10B981), // emerald
    Color(0xFF8B5CF6), // violet
    Color(0xFF3B82F6), // blue
    Color(0xFF14B8A6), // teal
    Color(0xFFD946EF), // fuchsia
    Color(0xFFEAB308), // yellow
    Color(0xFF6366F1), // indigo
    Color(0xFFF59E0B), // amber
    Color(0xFFE53E3E), // red
    Color(0xFF0EA5E9), // sky
    Color(0xFFA855F7), // purple
    Color(0xFF22C55E), // green
    Color(0xFFDB2777), // dark pink
    Color(0xFF059669)  // dark emerald
)
