package dev.gather.android.features.checkin

private suspend fun CheckinCoordinator.submitTypedCode() {
        // Submits whatever codeInput holds when called, even if it is empty.
        val code = codeInput
        submitCode(code)
    }
