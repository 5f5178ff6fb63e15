package com.torvavel.reporter
