package com.ralnonor.memio;

/** PLACEHOLDER until Trang translation lands. */
public class MemFiles {
}
