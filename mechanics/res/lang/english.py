# -*- coding: utf-8 -*-
# The texts are written in English, so English needs entries only where a text is looked up by key alone.
lexicon = {}
