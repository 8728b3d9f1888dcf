package handler

/** A caller's hooks for the pages of a WebView; handed to ActualWebView. */
interface WebClient

/** A caller's handler for a WebView's load errors; handed to ActualWebView. */
interface ErrorHandler
