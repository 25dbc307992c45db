// Shared by several articles; served as a shared resource.
window.standInShared = true;
