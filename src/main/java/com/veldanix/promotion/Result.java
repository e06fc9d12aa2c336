package com.veldanix.promotion;

/**
 * The outcome of a download: Success with its data, Error or TimeOut with the exception.
 */
public abstract class Result<T> {
    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        public T data;

        public Success(T _data) {
            this.data = _data;
        }
    }

    public static final class Error<T> extends Result<T> {
        public Exception exception;

        public Error(Exception _exception) {
            this.exception = _exception;
        }
    }

    public static final class TimeOut<T> extends Result<T> {
        public Exception exception;

        public TimeOut(Exception _exception) {
            this.exception = _exception;
        }
    }
}
