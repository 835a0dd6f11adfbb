package com.brivaria.gochat;

/**
 * Exception raised when the credentials needed to login are wrong.
 */
public class IncorrectPasswordException extends Exception {}
