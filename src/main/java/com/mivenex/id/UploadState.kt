package com.mivenex.id

/**
 * States of one upload, from NOT_STARTED through one of three outcomes.
 */
enum class UploadState {
    /**
     * Upload Not Started
     */
    NOT_STARTED,
    /**
     * Upload in Progress
     */
    IN_PROGRESS,
    /**
     * Upload Failed
     */
    FAILED,
    /**
     * Upload Cancelled
     */
    CANCELED,
    /**
     * Upload Successful
     */
    SUCCEEDED
}
