package com.melsazo.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** The catalog skeleton takes the catalog's columns and as many 2:3 poster rows as fill the height, 1 to 4. */
class ForgeCatalogSkeletonGridTest {
    @Test
    fun rowsFillTheHeightWithinOneToFour() {
        // 1000dp gives 9 columns; each row is about 179dp (poster 150.7 + label 18 + metric 10).
        assertEquals(ForgeSkeletonGrid(columns = 9, rows = 3), forgeCatalogSkeletonGrid(1000, 400))
        assertEquals(ForgeSkeletonGrid(columns = 9, rows = 4), forgeCatalogSkeletonGrid(1000, 5000))
        assertEquals(ForgeSkeletonGrid(columns = 3, rows = 1), forgeCatalogSkeletonGrid(300, 20))
    }
}
