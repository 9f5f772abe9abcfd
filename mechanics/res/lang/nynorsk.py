# -*- coding: utf-8 -*-
# Missing keys are appended below with their English text, for a translator to replace.
lexicon = {}
