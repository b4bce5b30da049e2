package com.melsazo.app
